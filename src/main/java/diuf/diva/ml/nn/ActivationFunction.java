/*
 * Maps a weighted sum through one of four fixed activation curves and gives the matching slope. f
 * and fp switch on the same type, so a layer uses f going forward and fp when scaling its error.
 */
package diuf.diva.ml.nn;

import java.io.Serializable;

public class ActivationFunction implements Serializable {

	// The value computed for earlier builds, so networks that they saved still load.
	private static final long serialVersionUID = 8558290869878161898L;

	TYPE type;

	public static enum TYPE {NONE, SIGMOID, TANH, SOFTSIGN}


	/**
	 * The name must match a TYPE constant exactly, because valueOf throws IllegalArgumentException
	 * otherwise.
	 */
	public ActivationFunction(String typeName){ this(TYPE.valueOf(typeName)); }

	public ActivationFunction(TYPE type){
		this.type = type;
	}

	public float f(float x){

		switch(type){
		case SIGMOID:
			// sigmoid rescaled to the range (-1, 1)
			return 2f / (float) (1.0 + Math.exp(-x)) - 1f;

		case TANH:
			return (float) Math.tanh(x);

		case SOFTSIGN:
			return x / (1f + Math.abs(x));

		case NONE:
			return x;

		default:
			throw new Error("Unknown activation type: " + type);
		}

	}


	public float fp(float x){

		switch(type){
		
		case SIGMOID:
			// Outside [-10, 10] a small fixed slope is returned instead. At x = 0 the formula
			// gives 2·1/4 = 0.5.
			if(x < -10 || x > 10) return 0.0001f;
			float ex = (float) Math.exp(x);
			return 2 * ex / ((ex+1) * (ex+1));

		case TANH:
			float th = (float) Math.tanh(x);
			return 1 - th * th;
		
		case SOFTSIGN:
			float bt = 1 + Math.abs(x);
			return 1 / (bt * bt);
			
		case NONE:
			return 1;

		default:
			throw new Error("Unknown activation type: " + type);
		}		
	}
}
