/*
 * A fully connected layer with a fixed softsign activation. compute turns the input array into
 * weighted sums and outputs, and setExpected or addError accumulate per-output error.
 * backPropagate pushes that error into the previous layer's array, and learn applies it to the
 * weights and biases and then clears it. Layers chain by sharing arrays through the setters rather
 * than copying them. Only sizes, weights and biases are written, so the momentum state starts at
 * zero after each load.
 */
package diuf.diva.ml.nn;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;

public class NeuralLayer implements Serializable {

	/**
	 * Static, so it is shared by every instance, and it scales each weight step.
	 */
	private static float LEARNING_SPEED = 0.01F;
	
	int inSize;
	int outSize;
	
	float[][] weight;
	/**
	 * A per-weight running average of past steps, used as the momentum term in learn.
	 */
	float[][] gradient;
	
	float[] wSum;
	float[] err;

	float[] bias;

	float[] output;

	float[] input;

	float[] prevErr = null;
	
	
	public NeuralLayer(){}
	
	public NeuralLayer(float[] inputArr, int outSize){
		
		init(inputArr, inputArr.length, outSize, null);
	}
	
	public NeuralLayer(DataInputStream is) throws IOException {
		load(is);
	}
	
	public NeuralLayer(String fname) throws IOException {
		load(fname);
	}

	
	/**
	 * A null weight gets random starting values, and biases always start at zero. The input array
	 * is kept by reference.
	 */
	public final void init(float[] inputArr, int inSize, int outSize, float[][] weight){
		
		this.inSize = inSize;
		this.outSize = outSize;
		
		this.input = inputArr;

		
		this.gradient = new float[inSize][outSize];

		if(weight != null){
			this.weight = weight;
		}
		else{
			this.weight = new float[inSize][outSize];
			
			for(int i = 0; i< inSize; ++i){
				for(int o = 0; o < outSize; ++o){
					// Uniform in (-1/sqrt(inSize), 1/sqrt(inSize)]; for inSize = 4 that is (-0.5,
					// 0.5].
					this.weight[i][o] = (float) ((1.0 - 2 * Math.random()) / Math.sqrt(inSize));
				}
			}
		}

		
		this.wSum = new float[outSize];
		this.err = new float[outSize];
		this.bias = new float[outSize];
		this.output = new float[outSize];
	}
	
	
	public final void save(String fname) throws FileNotFoundException, IOException{
		try (DataOutputStream os = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(fname)))) {
			save(os);
		}
	}
	
	public final void save(DataOutputStream os) throws IOException{

		os.writeInt(inSize);
		os.writeInt(outSize);
		
		for(int i = 0; i< inSize; ++i)
			for(int o = 0; o < outSize; ++o)
				os.writeFloat(weight[i][o]);
		
		for(int o = 0; o < outSize; ++o)
			os.writeFloat(bias[o]);
		
		os.flush();
	}
	
	public final void load(String fname) throws FileNotFoundException, IOException{
		try (DataInputStream is = new DataInputStream(new FileInputStream(fname))) {
			load(is);
		}
	}

	
	public final void load(DataInputStream is) throws IOException{
		
		int inS = is.readInt();
		int outS = is.readInt();

		float[][] w = new float[inS][outS];
		
		for(int i = 0; i< inS; ++i)
			for(int o = 0; o < outS; ++o)
				w[i][o] = is.readFloat();

		// The input is left null, so setInputArray must be called before compute.
		init(null, inS, outS, w);

		for(int o = 0; o < outS; ++o)
			bias[o] = is.readFloat();
	}
 
	
	public void compute(){

		for(int o = 0; o < outSize; ++o){

			wSum[o] = bias[o];
			
			for(int i = 0; i< inSize; ++i){
				wSum[o] += weight[i][o] * input[i];
			}

			// softsign activation
			output[o] = wSum[o] / (1 + Math.abs(wSum[o]));
		}
	}


	
	/**
	 * The softsign slope at wSum is 1/(1+|wSum|)², so wSum = 1 with err = 0.4 gives fact = 0.1.
	 * Each weight moves by 5% of the new step plus 95% of the momentum term. Returns the mean
	 * absolute error and zeroes err, so backPropagate has to run first.
	 */
	public float learn(){
		
		float errSum = 0;
		

		for(int o = 0; o < outSize; ++o){

			errSum += Math.abs(err[o]);

			float bot = (1 + Math.abs(wSum[o]));
			float fact = 1/(bot*bot) * err[o];
			
			for(int i = 0; i < inSize; ++i){
				final float g = LEARNING_SPEED * fact * input[i];

				weight[i][o] -= 0.05f*g + 0.95f * gradient[i][o];
				gradient[i][o] = 0.99f*gradient[i][o] + 0.03f*g;
			}
			bias[o] -= 0.1f * LEARNING_SPEED * fact;

			err[o] = 0;
		}

		return errSum / outSize;
	}

	
	/**
	 * Adds into prevErr without clearing it and uses the current weights. It must run before
	 * learn, which changes the weights and zeroes err.
	 */
	public void backPropagate(){
		if(prevErr == null) return;

	
		for(int o = 0; o < outSize; ++o){

			float bot = (1 + Math.abs(wSum[o]));
			float fact = 1/(bot*bot) * err[o];
			
			for(int i = 0; i < inSize; ++i){
				prevErr[i] += fact * weight[i][o];
			}
		}
	}
	

	public void addError(int o, float e){
		err[o] += e;
	}

	
	public float[] getError(){ return err; }


	public float[] getOutput(){ return output; }

	
	/**
	 * The error is output minus target, so an output of 0.6 against a target of 1 adds -0.4.
	 */
	public void setExpected(int o, float v){
		float e = output[o] - v;
		addError(o, e);
	}

	
	public void setInputArray(float[] in){ this.input = in; }

	public void setOutputArray(float[] out){ this.output = out; }

	public void setPreviousError(float[] e){ this.prevErr = e; }

	public int getOutputSize(){ return outSize; }
}
