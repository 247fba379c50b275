/*
 * Classifies digit images with a saved two-layer network and reports accuracy and a confusion
 * matrix. predict turns one image into pixel features, pushes them through the layers and returns
 * the index of the largest output. main loads the layers from the files NNTrain.train writes under
 * the base name nn.mnist and calls predict once per image file.
 */
package diuf.diva.mnist;

import diuf.diva.ml.nn.NeuralLayer;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class NNPredict {

	public int predict(String imagePath, NeuralLayer[] nnLayers) throws IOException {
		FeatureExtraction fe = new FeatureExtraction();
		float[] features = fe.extractPixelsValue(imagePath);

		// Re-links each layer to its predecessor's output and error arrays before computing, so
		// layers loaded from file and layers reused during training are chained the same way.
		nnLayers[0].setInputArray(features);
		for (int i = 1; i < nnLayers.length; i++)
			nnLayers[i].setInputArray(nnLayers[i - 1].getOutput());
		for (int i = 1; i < nnLayers.length; i++)
			nnLayers[i].setPreviousError(nnLayers[i - 1].getError());
		for (NeuralLayer nl : nnLayers)
			nl.compute();
		int digit = 0;
		float[] output = nnLayers[nnLayers.length - 1].getOutput();
		for (int i = 1; i < output.length; i++) {
			if (output[i] > output[digit]) {
				digit = i;// record the predicted class label
			}
		}
		return digit;
	}

	public static void main(String[] args) throws IOException, Exception {

		// confusionMatrix
		HashMap<Integer, int[]> confusionMatrix = new HashMap<Integer, int[]>();
		// Rows are keyed by true class 0 to 9 and columns count the predicted class; a file label
		// outside 0 to 9 finds no row.
		for (int i = 0; i <= 9; i++) {
			int[] array = new int[10];
			confusionMatrix.put(i, array);
		}

		String[] nnFileNames = { "nn.mnist.input", "nn.mnist.output" };

		NeuralLayer[] nnLayers = new NeuralLayer[nnFileNames.length];
		for (int i = 0; i < nnLayers.length; i++) {
			nnLayers[i] = new NeuralLayer(nnFileNames[i]);
		}

		NNPredict np = new NNPredict();
		String testImageDirPath = "/media/user/volume1/unifr/cours/DAR/dataset/mnist/test/";
		File[] testImageFiles = (new File(testImageDirPath)).listFiles();
		int nbCorrectPredict = 0, nbTestSamples = 0;
		for (File testImageFile : testImageFiles) {
			if (testImageFile.getName().toLowerCase().endsWith(".png")
					|| testImageFile.getName().toLowerCase().endsWith(".jpg")) {
				int predict = np.predict(testImageFile.getPath(), nnLayers);
				int groundTruth = NNTrain.getClassLabel(testImageFile.getPath());
				if (predict == groundTruth)
					nbCorrectPredict++;
				int[] array = confusionMatrix.get(groundTruth);
				array[predict]++;
				confusionMatrix.put(groundTruth, array);
				nbTestSamples++;
			}
		}
		// Correct predictions over image count, e.g. 9800 of 10000 prints 0.98.
		System.out.println("accuracy " + (nbCorrectPredict * 1.0 / nbTestSamples));
		System.out.println("confusion matrix");
		System.out.println(" 0 1 2 3 4 5 6 7 8 9");
		for (Integer key : confusionMatrix.keySet()) {
			int[] array = confusionMatrix.get(key);
			System.out.print(key + " ");
			for (int i = 0; i < array.length; i++)
				System.out.print(array[i] + " ");
			System.out.println();
		}
	}

}
