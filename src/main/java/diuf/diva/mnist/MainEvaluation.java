/*
 * Trains a fully connected network on a CSV feature file and then scores it on a second CSV file;
 * both are read as one sample per line, with the integer class first and the float features after
 * it. run parses the dash options and builds the layer chain from them. It then runs the epoch
 * loop and writes one mean training error per epoch to the log path. Last, it writes each test
 * line's true and predicted class, plus the overall accuracy, to the result path. Testing reuses
 * the layer objects left by training, so it must come after the epoch loop.
 */
package diuf.diva.mnist;

import diuf.diva.ml.nn.ActivationFunction;
import diuf.diva.ml.nn.SpecialNeuralLayer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import javafx.util.Pair;

public class MainEvaluation {
	/**
	 * Parses a double, but ends the process with status 1 on NaN or either infinity instead of
	 * returning it.
	 */
	private static double atof(String s) {
		double d = Double.valueOf(s);
		if (Double.isNaN(d) || Double.isInfinite(d)) {
			System.err.print("NaN or Infinity in input\n");
			System.exit(1);
		}
		return (d);
	}

	private static int atoi(String s) {
		return Integer.parseInt(s);
	}

	/**
	 * Expects dash options, each followed by its value, then at least four paths in the order
	 * training, test, log, result; extra trailing arguments are ignored, and fewer than three
	 * arguments in total shows the usage text at once.
	 */
	public void run(String[] argv) throws IOException {
		if (argv.length < 3) {
			exit_with_help();
			return;
		}
		String activation = "SIGMOID";
		int featureSize = 784;
		int[] neurons = { 100 };
		int outputSize = 10;
		float learningRate = 0.001f;
		int epochs = 10;
		int i;
		// Each pass consumes two entries: the ++i below steps to the option's value and the loop's
		// i++ steps to the next flag, so argv[i-1] is the flag and argv[i] its value. The first
		// entry not starting with '-' ends the loop with i on the first path; e.g. -e 5 a b c d
		// stops with i = 2.
		for (i = 0; i < argv.length; i++) {
			if (argv[i].charAt(0) != '-')
				break;
			++i;
			if (i >= argv.length)
				exit_with_help();
			// Only the flag's second character is read, so -e and -epochs both set the epoch
			// count.
			switch (argv[i - 1].charAt(1)) {
			case 'a':
				activation = argv[i];
				System.out.println("activation function: " + activation);
				break;
			case 'f':
				featureSize = atoi(argv[i]);
				System.out.println("feature size: " + featureSize);
				break;
			case 'n':
				// A comma list gives one hidden layer per entry; e.g. 100,50 yields hidden layers
				// of 100 and 50 neurons.
				String[] strs = argv[i].split(",");
				neurons = new int[strs.length];
				for (int j = 0; j < strs.length; j++)
					neurons[j] = atoi(strs[j]);
				System.out.println("neurons: " + argv[i]);
				break;
			case 'o':
				outputSize = atoi(argv[i]);
				System.out.println("output size: " + outputSize);

				break;
			case 'l':
				learningRate = Float.parseFloat(argv[i]);
				System.out.println("learning rate: " + learningRate);
				break;
			case 'e':
				epochs = atoi(argv[i]);
				System.out.println("epochs: " + epochs);
				break;
			default:
				System.err.print("Unknown option: " + argv[i - 1] + "\n");
				exit_with_help();
			}
		}
		// four positional file paths are required
		if (i + 3 >= argv.length)
			exit_with_help();
		String trainFilePath = argv[i];
		System.out.println("training file path: " + trainFilePath);
		String testFilePath = argv[i + 1];
		System.out.println("test file path: " + testFilePath);
		String trainLogFilePath = argv[i + 2];
		System.out.println("training log file path: " + trainLogFilePath);
		String testResultFilePath = argv[i + 3];
		System.out.println("test result file path: " + testResultFilePath);

		// One slot per hidden layer plus the output layer; with neurons {100,50} the array holds
		// three layers.
		SpecialNeuralLayer[] nnLayers = new SpecialNeuralLayer[neurons.length + 1];
		for (int j = 0; j < nnLayers.length; j++) {
			nnLayers[j] = new SpecialNeuralLayer();
			nnLayers[j].LEARNING_SPEED = learningRate;
		}

		ActivationFunction af = new ActivationFunction(activation);
		float[] features = new float[featureSize];
		// Layer 0 takes featureSize inputs, and each later hidden layer is constructed on the
		// array returned by its predecessor's getOutput and handed its predecessor's getError
		// array, giving 784 -> 100 -> 50 for the example above.
		nnLayers[0] = new SpecialNeuralLayer(features, neurons[0], af);
		for (int j = 1; j <= nnLayers.length - 2; j++) {
			nnLayers[j] = new SpecialNeuralLayer(nnLayers[j - 1].getOutput(), neurons[j], af);
			nnLayers[j].setPreviousError(nnLayers[j - 1].getError());
		}

		// The output layer is wired the same way but with outputSize neurons, completing 784 ->
		// 100 -> 50 -> 10.
		nnLayers[nnLayers.length - 1] = new SpecialNeuralLayer(nnLayers[nnLayers.length - 2].getOutput(), outputSize,
				af);
		nnLayers[nnLayers.length - 1].setPreviousError(nnLayers[nnLayers.length - 2].getError());

		// Each kept line becomes a (label, features) pair; a line with one field, such as a blank
		// line, is skipped, so '7,0.0,0.5' yields label 7 with features [0.0, 0.5].
		ArrayList<Pair<Integer, float[]>> data = new ArrayList<Pair<Integer, float[]>>();
		BufferedReader br = new BufferedReader(new FileReader(trainFilePath));
		String strLine;
		while ((strLine = br.readLine()) != null) {
			String[] strs = strLine.split(",");
			if (strs.length > 1) {
				int classLabel = Integer.parseInt(strs[0]);
				float[] featureVector = new float[strs.length - 1];
				for (int j = 0; j < featureVector.length; j++)
					featureVector[j] = Float.parseFloat(strs[j + 1]);
				data.add(new Pair<Integer, float[]>(classLabel, featureVector));
			}

		}
		if (br != null)
			br.close();

		float[] errors = new float[epochs];
		// Epoch loop
		for (int epoch = 0; epoch < epochs; epoch++) {
			// shuffle input x and expected output y
			Collections.shuffle(data);
			float error = 0;
			int cError = 0;
			long chrono = System.currentTimeMillis();

			for (Pair<Integer, float[]> dat : data) {
				// Installs this sample as layer 0's input, then computes the layers in order so
				// each reads its predecessor's fresh output.
				nnLayers[0].setInputArray(dat.getValue());
				for (int j = 0; j < nnLayers.length; j++)
					nnLayers[j].compute();

				// predicted class
				int predicted = 0;
				// Argmax over the output layer; the strict > keeps the lowest index on ties, e.g.
				// outputs [0.2, 0.7, 0.7] predict class 1.
				for (int j = 1; j < nnLayers[nnLayers.length - 1].getOutputSize(); j++)
					if (nnLayers[nnLayers.length - 1].getOutput()[j] > nnLayers[nnLayers.length - 1].getOutput()[predicted])
						predicted = j;

				int expected = dat.getKey();// ground truth label
				// One-hot target: only the neuron whose index equals the label gets 1, so label 3
				// with 10 outputs sets [0,0,0,1,0,0,0,0,0,0].
				for (int n = 0; n < nnLayers[nnLayers.length - 1].getOutputSize(); n++) {
					nnLayers[nnLayers.length - 1].setExpected(n, n == expected ? 1 : 0);
				}

				// if not predicted correctly
				cError += (predicted == expected ? 0 : 1);

				// Back-propagation runs from the output layer down to layer 1 before any weights
				// change; the hidden layers learn next and the output layer last, so its returned
				// value can be added to the epoch error.
				for (int j = nnLayers.length - 1; j >= 1; j--)
					nnLayers[j].backPropagate();
				for (int j = 0; j < nnLayers.length - 1; j++)
					nnLayers[j].learn();
				error += nnLayers[nnLayers.length - 1].learn();
			}
			// Mean error per sample; the mismatch figure below is a percentage, e.g. 120 wrong out
			// of 50000 prints 0.24. An empty training file divides zero by zero, so both figures
			// become NaN.
			error /= data.size();
			long dt = System.currentTimeMillis() - chrono;
			System.out.println("#epoch: " + (epoch + 1) + " error: " + error + "\ttime=" + (dt / 1000f) + "\t"
					+ "mismatches: " + ((100f * cError) / data.size()));
			errors[epoch] = error;// save the training error to a file for
									// future plotting
		}
		// save training errors to file
		File outputFile = new File(trainLogFilePath);
		if (!outputFile.exists()) {
			outputFile.createNewFile();
		}
		// Overwrites the log with one mean error per line, in epoch order.
		BufferedWriter bw = new BufferedWriter(new FileWriter(outputFile.getAbsoluteFile()));
		for (int j = 0; j < errors.length; j++)
			bw.write(errors[j] + "\n");
		bw.close();
		System.out.println("Training finished.");

		int nbCorrect = 0, nbData = 0;
		BufferedWriter bwResult = new BufferedWriter(new FileWriter(testResultFilePath));
		BufferedReader brTest = new BufferedReader(new FileReader(testFilePath));
		// Test lines are parsed like the training lines, and the layers are re-linked to their
		// predecessors' output and error arrays before the forward pass; nothing is
		// back-propagated or learned here.
		while ((strLine = brTest.readLine()) != null) {
			String[] strs = strLine.split(",");
			if (strs.length > 1) {
				nbData++;

				int classLabel = Integer.parseInt(strs[0]);
				float[] featureVector = new float[strs.length - 1];
				for (int j = 0; j < featureVector.length; j++)
					featureVector[j] = Float.parseFloat(strs[j + 1]);
				nnLayers[0].setInputArray(featureVector);

				for (int j = 1; j < nnLayers.length; j++)
					nnLayers[j].setInputArray(nnLayers[j - 1].getOutput());
				for (int j = 1; j < nnLayers.length; j++)
					nnLayers[j].setPreviousError(nnLayers[j - 1].getError());
				for (SpecialNeuralLayer nl : nnLayers)
					nl.compute();

				int predict = 0;
				float[] output = nnLayers[nnLayers.length - 1].getOutput();
				for (int j = 1; j < output.length; j++) {
					if (output[j] > output[predict]) {
						predict = j;// record the predicted class label
					}
				}
				// Uses the same argmax rule as training; every labelled line is written to the
				// result file, whether or not the prediction matches.
				if (classLabel == predict)
					nbCorrect++;

				bwResult.write("result: " + classLabel + "," + predict + "\n");
			}

		}
		// Fraction correct, e.g. 9700 of 10000 gives 0.97; with no test lines this is 0.0/0 and so
		// NaN. The accuracy line follows all result lines and has no trailing newline.
		double accuracy = (nbCorrect * 1.0) / nbData;
		bwResult.write("accuracy: " + accuracy);
		System.out.println("accuracy: " + accuracy);
		System.out.println("Done.");

		if (brTest != null)
			brTest.close();
		if (bwResult != null)
			bwResult.close();

	}

	/**
	 * Prints the usage text and ends the process with status 1, so callers never continue past it.
	 */
	private static void exit_with_help() {
		System.out.print("Usage: java -jar nn.jar [options]"
				+ " input_training_file input_test_file output_training_log_file output_results_file \n"
				+ "options:\n" + "-a activation_function:         "
				+ "Activation function: SIGMOID, SOFTSIGN, TANH \n"
				+ "-f feature_size:                Feature size (number of input). \n"
				+ "-n number_neurons:              Neurons on hidden layer, e.g., 100. If you have several hidden layers, then number of neurons on each layers is "
				+ "seperated by comma, e.g., 100,50 \n" + "-o output_size:                 Number of classes. \n"
				+ "-l learning_rate:               Learning rate. By default 0.001. \n" + "-e number_epochs:"
				+ "               Number of training epochs. \n");
		System.exit(1);
	}

	public static void main(String[] args) throws IOException, Exception {

		MainEvaluation mainEva = new MainEvaluation();
		mainEva.run(args);
	}

}
