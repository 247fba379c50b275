/*
 * Turns images into feature vectors and converts labelled CSV feature files into LIBSVM and ARFF
 * text. One extractor returns every grayscale pixel. The other splits the image into a grid of
 * overlapping blocks and returns, for each block, a dark-pixel count and then a seven-bin
 * histogram of gradient directions at dark pixels. The converters read lines of the form
 * label,f1,f2,..., skip lines with fewer than two fields, hold all rows in memory and then write
 * the target format.
 */
package diuf.diva.mnist;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import javafx.util.Pair;

public class FeatureExtraction {
	
	/**
	 * Pixels at or below this value, on the 0..255 scale of scaleTo255, count as dark in
	 * extractFeatures.
	 */
	public int pixelValueThreshold = 20; // 0-255
	public int nbBlockHor = 5; // number of block horizontal
	public int nbBlockVer = 5; // number of block vertical
	
	/**
	 * Linear map from -1..1 to 0..255: -1 gives 0, 0 gives 127.5, 1 gives 255.
	 */
	public float scaleTo255(float x){
		return (1+x)/2*255;
	}
	
	public float[] extractPixelsValue(String imagePath) throws IOException{
		Image image = new Image(imagePath);
		image.toGrayscale();
		
		int width = image.getWidth();
		int height = image.getHeight();
		ArrayList<Float> featuresList = new ArrayList<Float>();
		
		// x is the outer loop, so values come out column by column: all of column 0, then column
		// 1.
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
					featuresList.add(image.get(0, x, y));
			}
		}
		
		float[] features = new float[featuresList.size()];
		int i = 0;
		for(float pixelValue : featuresList){
			features[i] = pixelValue;
			i++;
		}
		
		return features;
	}
	
	public float[] extractFeatures(String imagePath) throws IOException{
		Image image = new Image(imagePath);
		image.toGrayscale();
		
		int width = image.getWidth();
		int height = image.getHeight();
		int xInterval = width/nbBlockHor;
		int yInterval = height/nbBlockVer;
		
		ArrayList<Integer> featuresList = new ArrayList<Integer>();
		// Black Percentage
		for (int x = 0; x < width - xInterval; x += xInterval) {
			for (int y = 0; y < height - yInterval; y += yInterval) {
				int nbBlackPixels = 0;
				for (int x1 = x; x1 <= x + xInterval; x1++) {
					for (int y1 = y; y1 <= y + yInterval; y1++) {
						// A pixel counts as dark when its 0..255 value is at most pixelValueThreshold.
						if (scaleTo255(image.get(0, x1, y1)) <= pixelValueThreshold){
							nbBlackPixels++;
						}
					}
				}
				// Stores the raw count of dark pixels, not a fraction.
				featuresList.add(nbBlackPixels);
			}
		}
		
		// HOG
		for (int x = 1; x < width - xInterval - 1; x += xInterval) {
			for (int y = 1; y < height - yInterval - 1; y += yInterval) {
				int[] hist = new int[7];
				for (int x1 = x; x1 <= x + xInterval; x1++) {
					for (int y1 = y; y1 <= y + yInterval; y1++) {
						if (scaleTo255(image.get(0, x1, y1)) <= pixelValueThreshold) {
							// Sobel-style gradients: right column minus left column for gx, lower
							// row minus upper row for gy, with weights 1, 2, 1.
							float gx = scaleTo255(image.get(0, x1 + 1, y1 - 1)) + 2
									* scaleTo255(image.get(0, x1 + 1, y1))
									+ scaleTo255(image.get(0, x1 + 1, y1 + 1))
									- scaleTo255(image.get(0, x1 - 1, y1 - 1)) - 2
									* scaleTo255(image.get(0, x1 - 1, y1)) - scaleTo255(image.get(
											0, x1 - 1, y1 + 1));

							float gy = scaleTo255(image.get(0, x1 - 1, y1 + 1)) + 2
									* scaleTo255(image.get(0, x1, y1 + 1))
									+ scaleTo255(image.get(0, x1 + 1, y1 + 1))
									- scaleTo255(image.get(0, x1 - 1, y1 - 1)) - 2
									* scaleTo255(image.get(0, x1, y1 - 1)) - scaleTo255(image.get(
											0, x1 + 1, y1 - 1));

							// atan2 gives -180..180 degrees, so angle lies in 0..360 and index in
							// 0..6, with 6 only at exactly 360. The cast binds before the
							// division: 250.7 becomes 250, then 250/60 = 4.
							double angle = Math.toDegrees(Math.atan2(gy, gx)) + 180;
							int index = (int) angle / 60;
							hist[index]++;
						}
					}
				}

				for (Integer val : hist) {
					featuresList.add(val);
				}
			}
		}
		
		// For 28×28 input the vector holds 25 counts then 25 × 7 histogram values, 200 in all.
		float[] features = new float[featuresList.size()];
		int i = 0;
		for(int nbBlackPixels : featuresList){
			features[i] = nbBlackPixels;
			i++;
		}
		
		return features;
	}
	
	/***
	 * Extract the class label from the image file name
	 */
	public static int getClassLabel(String imageFilePath){
		// The second '-'-separated piece of the name is cut after its last 'l': "a-l3-b.png" gives
		// "l3", then 3. Without an 'l' the whole piece is parsed; a name without '-' throws
		// ArrayIndexOutOfBoundsException.
		String imageFileName = new File(imageFilePath).getName();
		String[] strs = imageFileName.split("-");
		String classLabel = strs[1];
		classLabel = classLabel.substring(classLabel.lastIndexOf("l") + 1);
		return Integer.parseInt(classLabel);
	}
	
	public static void toLIBSVMS(String srcFilePath, String destFilePath) throws FileNotFoundException, IOException{
		ArrayList<Pair<Integer, float[]>> data = new ArrayList<Pair<Integer, float[]>>();
		
		BufferedReader br = new BufferedReader(new FileReader(srcFilePath));
		try {
			String strLine;
			while ((strLine = br.readLine()) != null){
				String[] strs = strLine.split(",");
				if(strs.length > 1){
					int classLabel = Integer.parseInt(strs[0]);
				
					float[] features = new float[strs.length - 1];
					for (int i = 0; i < features.length; i++) {
						features[i] = Float.parseFloat(strs[i+1]);
					}
					data.add(new Pair<Integer, float[]>(classLabel, features));
				}
			}
		} finally {
			if (br != null) {
				br.close();
			}
		}
		
		File destFile = new File(destFilePath);
		if(!destFile.exists()){
			destFile.createNewFile();
		}
		
		BufferedWriter bw = new BufferedWriter(new FileWriter(destFile.getAbsoluteFile()));
		
		for (Pair<Integer, float[]> dat: data){
			int classLabel = dat.getKey();
			float[] features = dat.getValue();
			
			bw.write(String.valueOf(classLabel));
			for(int i = 0; i < features.length; i++){
				// Indices are 1-based and every feature is written, zeros included: "3,0.5,1.0"
				// becomes "3 1:0.5 2:1.0".
				String str = " " + (i + 1) + ":" + features[i];
				bw.write(str);
			}
			bw.write("\n");
		}
		bw.close();
		
	}
	
	public static void toARFF(String srcFilePath, String destFilePath, String datasetName) throws FileNotFoundException, IOException{
		int featureSize = 0;
		ArrayList<Pair<Integer, float[]>> data = new ArrayList<Pair<Integer, float[]>>();
		BufferedReader br = new BufferedReader(new FileReader(srcFilePath));
		try {
			String strLine;
			while ((strLine = br.readLine()) != null){
				String[] strs = strLine.split(",");
				if(strs.length > 1){
					int classLabel = Integer.parseInt(strs[0]);
				
					// featureSize ends as the field count of the last parsed line, which sets how
					// many attribute lines are written.
					featureSize = strs.length - 1;
					float[] features = new float[strs.length - 1];
					for (int i = 0; i < features.length; i++) {
						features[i] = Float.parseFloat(strs[i+1]);
					}
					data.add(new Pair<Integer, float[]>(classLabel, features));
				}
			}
		} finally {
			if (br != null) {
				br.close();
			}
		}
		
		File destFile = new File(destFilePath);
		if(!destFile.exists()){
			destFile.createNewFile();
		}
		
		BufferedWriter bw = new BufferedWriter(new FileWriter(destFile.getAbsoluteFile()));
		
		bw.write("@RELATION " + datasetName + "\n");
		for (int i = 0; i < featureSize; i++) {
			bw.write("@ATTRIBUTE " + i + " NUMERIC" + "\n");
		}
		// The class is declared nominal with values 0 to 9; each data row lists the features and
		// then the label.
		bw.write("@ATTRIBUTE class {0,1,2,3,4,5,6,7,8,9}" + "\n");
		bw.write("@DATA\n");

		for (Pair<Integer, float[]> dat: data){
			int classLabel = dat.getKey();
			float[] features = dat.getValue();
			
			for(int i = 0; i < features.length; i++){
				bw.write(features[i] + ",");
			}
			bw.write(classLabel + "\n");
		}
		bw.close();
	}
	
	public static void main(String[] args) throws IOException, Exception {
		String trainFeatureFilePath = "/media/user/data/features/mnist.train";
		String testFeatureFilePath = "/media/user/data/features/mnist.test";
		
		String trainArffFilePath = "/media/user/data/features/mnist.pixel.train.arff";
		String testArffFilePath = "/media/user/data/features/mnist.pixel.test.arff";
		
		String trainLibsvmFilePath = "/media/user/data/features/mnist.train.libsvm";
		String testLibsvmFilePath = "/media/user/data/features/mnist.test.libsvm";
		
		toLIBSVMS(trainFeatureFilePath, trainLibsvmFilePath);
		toLIBSVMS(testFeatureFilePath, testLibsvmFilePath);
	}


}
