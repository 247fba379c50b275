/*
 * Checks SpecialNeuralLayer and NeuralLayer, each with three inputs and two outputs. The error
 * that backPropagate writes into the array given by setPreviousError must match a numerical slope
 * of the half squared error, and a saved layer reloaded from file must give the same output.
 */
package diuf.diva.ml.nn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NeuralLayerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final float[][] WEIGHTS = {{0.4f, -0.2f}, {-0.5f, 0.3f}, {0.1f, -0.6f}};
	private static final float[] TARGET = {1, 0};

	/**
	 * Runs compute first so that a changed input shows in the output, then sums half the squared
	 * error against TARGET.
	 */
	private static float loss(Runnable compute, float[] output){
		compute.run();
		float l = 0;
		for(int o = 0; o < output.length; o++)
			l += (output[o] - TARGET[o]) * (output[o] - TARGET[o]) / 2;
		return l;
	}

	/**
	 * The error handed back must be the slope of the squared error over each input.
	 */
	private static void assertInputGradient(float[] in, float[] prevErr, Runnable compute, float[] output){
		// Central difference with step 0.01: each input is moved up and then down, with the loss
		// taken each time and the input restored before the next. (up - down) / 0.02 must match
		// prevErr within 1e-3.
		for(int i = 0; i < in.length; i++){
			float x = in[i];
			in[i] = x + 0.01f;
			float up = loss(compute, output);
			in[i] = x - 0.01f;
			float down = loss(compute, output);
			in[i] = x;
			assertEquals((up - down) / 0.02f, prevErr[i], 1e-3);
		}
	}

	@Test
	public void backPropagateHandsBackTheInputGradient(){
		float[] in = {0.5f, -0.3f, 0.8f};
		SpecialNeuralLayer special = new SpecialNeuralLayer(in, 2, new ActivationFunction("TANH"));
		// init gives both layer kinds the same fixed WEIGHTS, three rows of two, so their
		// gradients are checked against the same numbers.
		special.init(in, 3, 2, WEIGHTS);
		float[] prevErr = new float[3];
		special.setPreviousError(prevErr);
		// prevErr is registered before backPropagate so the layer has an array to write into. The
		// output is computed before the targets are set and the error propagated back.
		special.compute();
		for(int o = 0; o < 2; o++)
			special.setExpected(o, TARGET[o]);
		special.backPropagate();
		assertInputGradient(in, prevErr, special::compute, special.getOutput());

		NeuralLayer plain = new NeuralLayer();
		plain.init(in, 3, 2, WEIGHTS);
		prevErr = new float[3];
		plain.setPreviousError(prevErr);
		plain.compute();
		for(int o = 0; o < 2; o++)
			plain.setExpected(o, TARGET[o]);
		plain.backPropagate();
		assertInputGradient(in, prevErr, plain::compute, plain.getOutput());
	}

	@Test
	public void savedLayerComputesTheSameWhenLoaded() throws IOException{
		float[] in = {0.5f, -0.3f, 0.8f};
		SpecialNeuralLayer layer = new SpecialNeuralLayer(in, 2, new ActivationFunction("TANH"));
		layer.compute();
		File file = tmp.newFile();
		layer.save(file.getPath());
		SpecialNeuralLayer loaded = new SpecialNeuralLayer(file.getPath());
		// The loaded layer is built from the file path alone, so it is handed the same input
		// before compute. The outputs must then match exactly, with tolerance 0.
		loaded.setInputArray(in);
		loaded.compute();
		assertArrayEquals(layer.getOutput(), loaded.getOutput(), 0);
	}
}
