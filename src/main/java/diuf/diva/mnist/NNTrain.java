/*
 * Trains a featureSize-700-10 network on pixel features of labelled digit images, checks it
 * against a validation directory after every epoch, and saves both layers. train holds all loaded
 * images in memory. Each epoch shuffles them and runs the forward pass, back-propagation and
 * weight updates per sample. It then scores the validation images through NNPredict.predict on the
 * same layer objects and appends one line to the log. The layers are saved only after the last
 * epoch completes.
 */
package diuf.diva.mnist;

import diuf.diva.ml.nn.NeuralLayer;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import javafx.util.Pair;

public class NNTrain {
	public static int nbEpoch = 500, featureSize = 784, MAX_NB_TRAINING_IMAGES = 50000;
	public static String logFileName = "nn_train_log";
	public static String validationImageDirPath = "/media/user/volume1/unifr/cours/DAR/dataset/mnist/validation/";

	/**
	 * Get the class label of a handwriting digit image
	 * 
	 * @param imageFilePath
	 * @return
	 */
	public static int getClassLabel(String imageFilePath) {
		// Takes the second '-'-separated part of the name and parses what follows its last 'l', or
		// the whole part if it has no 'l'; e.g. img-label9-x.png gives label9 and then 9. A name
		// with no '-' fails at strs[1].
		String imageFileName = new File(imageFilePath).getName();
		String[] strs = imageFileName.split("-");// Image file name has the
													// following format:
													// trainingImage-23-label9.png
		String classLabel = strs[1];
		classLabel = classLabel.substring(classLabel.lastIndexOf("l") + 1);
		return Integer.parseInt(classLabel);
	}

	public void train(String imageDir, String nnFilePath) throws FileNotFoundException, IOException {

		float[] features = new float[featureSize];
		// features only supplies the initial input array; each sample is installed with
		// setInputArray before compute.
		NeuralLayer inputLayer = new NeuralLayer(features, 700);// number of
																// neurons in
																// hidden layer
																// is 700.
		NeuralLayer outputLayer = new NeuralLayer(inputLayer.getOutput(), 10);// There
																				// are
																				// 10
																				// classes
																				// from
																				// 0-9
		outputLayer.setPreviousError(inputLayer.getError());// outputLayer
															// back-propagates
															// error to
															// inputLayer

		ArrayList<Pair<Integer, float[]>> data = new ArrayList<Pair<Integer, float[]>>();
		FeatureExtraction fe = new FeatureExtraction();
		File[] files = new File(imageDir).listFiles();
		// The cap counts every entry, images or not; each image kept becomes a (label, features)
		// pair reused in all epochs.
		for (int i = 0; i < files.length && i < MAX_NB_TRAINING_IMAGES; i++) {
			File file = files[i];
			if (file.getName().toLowerCase().endsWith("png") || file.getName().toLowerCase().endsWith("jpg")) {
				int classLabel = getClassLabel(file.getPath());
				features = fe.extractPixelsValue(file.getPath());// extract
																	// training
																	// features
				data.add(new Pair<Integer, float[]>(classLabel, features));
			}
		}

		// write training errors to log file
		File file = new File(logFileName);
		if (!file.exists())
			file.createNewFile();
		// The log is opened once and overwritten; it gets one line per epoch holding the epoch
		// number, 1 minus the mean training error, and the validation accuracy.
		FileWriter fw = new FileWriter(file.getAbsoluteFile());
		BufferedWriter bw = new BufferedWriter(fw);

		try {
			// Epoch loop
			for (int epoch = 0; epoch < NNTrain.nbEpoch; epoch++) {
				// shuffle input x and expected output y
				Collections.shuffle(data);
				float error = 0;
				int cError = 0;
				long chrono = System.currentTimeMillis();

				for (Pair<Integer, float[]> dat : data) {
					inputLayer.setInputArray(dat.getValue());
					inputLayer.compute();// forward propagation from input layer to
											// output layer
					outputLayer.compute();

					// predicted class
					int predicted = 0;
					for (int i = 1; i < outputLayer.getOutputSize(); i++)
						if (outputLayer.getOutput()[i] > outputLayer.getOutput()[predicted])
							predicted = i;

					int expected = dat.getKey();// ground truth label
					for (int n = 0; n < outputLayer.getOutputSize(); n++) {
						outputLayer.setExpected(n, n == expected ? 1 : 0);// if
																			// n==expected
																			// then
																			// you
																			// can
																			// get
																			// value
																			// 1.0,
																			// otherwise
																			// 0.0
					}

					// if not predicted correctly
					cError += (predicted == expected ? 0 : 1);
					// Propagation
					outputLayer.backPropagate();// back propagation of errors
					inputLayer.learn();
					error += outputLayer.learn();// update the weights and learn
													// from the expected output
				}
				error /= data.size();
				long dt = System.currentTimeMillis() - chrono;
				System.out.println("#epoch: " + (epoch + 1) + " error: " + error + "\ttime=" + (dt / 1000f) + "\t"
						+ "mismatches: " + ((100f * cError) / data.size()));

				//////////////////////////////////////////////////
				// predict on validation set after each training epoch
				NeuralLayer[] nnLayers = new NeuralLayer[2];
				nnLayers[0] = inputLayer;
				nnLayers[1] = outputLayer;
				NNPredict np = new NNPredict();
				File[] validationImageFiles = (new File(validationImageDirPath)).listFiles();
				int nbCorrectPredict = 0, nbValidationSamples = 0;
				for (File validationImageFile : validationImageFiles) {
					if (validationImageFile.getName().toLowerCase().endsWith(".png")
							|| validationImageFile.getName().toLowerCase().endsWith(".jpg")) {
						int predict = np.predict(validationImageFile.getPath(), nnLayers);
						int groundTruth = getClassLabel(validationImageFile.getPath());
						if (predict == groundTruth)
							nbCorrectPredict++;
						nbValidationSamples++;
					}
				}

				if (!file.exists())
					file.createNewFile();
				// Train accuracy is derived from the loss, not from mismatches: a mean error of
				// 0.05 logs 0.95. Validation accuracy is NaN when the directory holds no .png or
				// .jpg files.
				String accuracyTrain = String.valueOf((1 - error));
				String accuracyValidation = String.valueOf((nbCorrectPredict * 1.0 / nbValidationSamples));
				String epochNumber = String.valueOf((epoch + 1));
				System.out.println("accuracy on train and validation set: " + accuracyTrain + ", " + accuracyValidation);
				String str = epochNumber + "," + accuracyTrain + "," + accuracyValidation + "\n";
				bw.write(str);

			}
		} finally {
			// Closes the log even when an epoch throws; the exception then propagates and the save
			// below is skipped.
			bw.close();
		}

		// With the base path nn.mnist used by main, these are the files NNPredict.main loads.
		inputLayer.save(nnFilePath + ".input");
		outputLayer.save(nnFilePath + ".output");

	}

	public static void main(String[] args) throws IOException, Exception {
		String trainingImageDirPath = "/media/user/volume1/unifr/cours/DAR/dataset/mnist/train/";
		String nnFileName = "nn.mnist";

		NNTrain nt = new NNTrain();
		nt.train(trainingImageDirPath, nnFileName);
	}

}
