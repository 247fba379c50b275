/*
 * Builds the network's layer array from the <nn> element and stores it, with a fresh input buffer,
 * in the shared script fields that TrainNN later reads. Each hidden <layer> child gives one hidden
 * layer's width. Each later layer is built on the previous layer's output array and gets that
 * layer's error array as its previous error. Hidden widths 100 and 50 give three layers: input to
 * 100, 100 to 50, and 50 to the output size.
 */
package diuf.diva.ml.script;

import diuf.diva.ml.nn.ActivationFunction;
import diuf.diva.ml.nn.SpecialNeuralLayer;

import java.io.IOException;
import java.util.ArrayList;

import org.jdom2.Element;
import org.jdom2.JDOMException;

public class NNCreator extends AbstractCommand{
	
	public NNCreator(XMLTrainNNScript script) {
		super(script);
	}

	@Override
	public float execute(Element e) throws IOException, JDOMException {
		String activation = getString(e, "activation");
		int inputSize = getInt(e, "input");
		int outputSize = getInt(e, "output");
		float learningRate = getFloat(e, "learningRate");
		ActivationFunction af = new ActivationFunction(activation);
		
		script.features = new float[inputSize];
		ArrayList<Integer> hiddenCount = new ArrayList<Integer>();
		for(Element c : e.getChild("hidden").getChildren("layer")){
			hiddenCount.add(Integer.parseInt(c.getText()));
		}
		script.nnLayers = new SpecialNeuralLayer[hiddenCount.size() + 1]; //+1 for output layer
		for(int i = 0; i < script.nnLayers.length; i++){
			script.nnLayers[i] = new SpecialNeuralLayer();
			// LEARNING_SPEED is static, so one rate applies to every layer.
			SpecialNeuralLayer.LEARNING_SPEED = learningRate;
		}
		// At least one hidden layer is needed: with none, hiddenCount.get(0) throws
		// IndexOutOfBoundsException.
		script.nnLayers[0] = new SpecialNeuralLayer(script.features, hiddenCount.get(0), af);
		for(int i = 1; i <= script.nnLayers.length - 2; i++){
			script.nnLayers[i] = new SpecialNeuralLayer(script.nnLayers[i-1].getOutput(),
					hiddenCount.get(i), af);
			//Initilize error of the hidden layers
			script.nnLayers[i].setPreviousError(script.nnLayers[i-1].getError());
		}
		//output layer
		script.nnLayers[script.nnLayers.length - 1] =
				new SpecialNeuralLayer(script.nnLayers[script.nnLayers.length - 2].getOutput(), outputSize, af);
		//Initilize error of the output layer
		script.nnLayers[script.nnLayers.length - 1].setPreviousError(script.nnLayers[script.nnLayers.length - 2].getError());
		return 0;
	}

}
