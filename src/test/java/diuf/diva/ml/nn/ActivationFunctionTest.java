/*
 * Checks the value f and slope fp that ActivationFunction gives for each type name, against closed
 * forms worked out in the test.
 */
package diuf.diva.ml.nn;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ActivationFunctionTest {

	@Test
	public void valuesOfEachType(){
		// SIGMOID is expected to run from -1 to 1: f(0) is 0 rather than 0.5, and f(2) is
		// 2/(1+e^-2)-1.
		assertEquals(0f, new ActivationFunction("SIGMOID").f(0), 1e-6);
		assertEquals(2f / (1 + (float) Math.exp(-2)) - 1, new ActivationFunction("SIGMOID").f(2), 1e-6);
		assertEquals((float) Math.tanh(0.5), new ActivationFunction("TANH").f(0.5f), 1e-6);
		assertEquals(-0.5f, new ActivationFunction("SOFTSIGN").f(-1), 1e-6);
		assertEquals(3f, new ActivationFunction("NONE").f(3), 0);
	}

	@Test
	public void slopesOfEachType(){
		assertEquals(0.5f, new ActivationFunction("SIGMOID").fp(0), 1e-6);
		// Far out on the curve the slope is expected to be exactly 0.0001, with no tolerance,
		// rather than its near-zero true value.
		assertEquals(0.0001f, new ActivationFunction("SIGMOID").fp(50), 0);
		float th = (float) Math.tanh(0.5);
		assertEquals(1 - th * th, new ActivationFunction("TANH").fp(0.5f), 1e-6);
		assertEquals(0.25f, new ActivationFunction("SOFTSIGN").fp(-1), 1e-6);
		assertEquals(1f, new ActivationFunction("NONE").fp(3), 0);
	}
}
