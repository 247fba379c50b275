/*
 * Writes one CSV line per image in a fixed directory: the class parsed from the file name by
 * NNTrain.getClassLabel, then each value returned by FeatureExtraction.extractPixelsValue,
 * separated by commas. This is the label-first layout that MainEvaluation reads for training and
 * testing.
 */
package diuf.diva.mnist;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class MainFeatureExtraction {
	public static int MAX_NB_TRAINING_IMAGES = 50000;
	public static int featureSize = 784;

    /**
	 * We can use this class to extract features from different datasets (training, 
	 * validation and test set)
     * 
     * @param args
     * @throws IOException
     * @throws Exception
     */
    public static void main(String[] args) throws IOException, Exception {
    	float[] features = new float[featureSize];
		String trainingImageDirPath = "/media/user/volume1/unifr/cours/DAR/dataset/mnist/test/";
		String featureFilePath = "/media/user/volume1/unifr/cours/DAR/features/mnist.pixel.test";
		FeatureExtraction fe = new FeatureExtraction();
		File featureFile = new File(featureFilePath);
		if (!featureFile.exists())
			featureFile.createNewFile();
		BufferedWriter bw = new BufferedWriter(new FileWriter(featureFile.getAbsoluteFile()));
		File files[] = new File(trainingImageDirPath).listFiles();
		// The cap counts every directory entry, not only images, and the suffix test has no dot,
		// so any name ending in png or jpg qualifies.
		for (int i = 0; i < files.length && i < MAX_NB_TRAINING_IMAGES; i++) {
			File file = files[i];
			if (file.getName().toLowerCase().endsWith("png")
					|| file.getName().toLowerCase().endsWith("jpg")) {
				StringBuffer strBuf = new StringBuffer();
				int classLabel = NNTrain.getClassLabel(file.getPath());
				strBuf.append(classLabel);// ground truth label
				features = fe.extractPixelsValue(file.getPath());// extract features
				for (int j = 0; j < features.length; j++)
					strBuf.append("," + features[j]);
				strBuf.append("\n");
				bw.write(strBuf.toString());
			}
		}
		bw.close();
		System.out.println("Done");

    }

}
