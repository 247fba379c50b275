/*
 * Trains and predicts on generated 28x28 gray PNGs, and checks feature extraction and the LIBSVM
 * and ARFF writers. png draws each image, and digits uses it to make two classes that differ only
 * on the right. The class label is read back from the file name img-label<label>-<n>.png. Training
 * is configured through static NNTrain fields, which keep their values for any later test in the
 * same run.
 */
package diuf.diva.mnist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import diuf.diva.ml.nn.NeuralLayer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImageJobsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes a white 28x28 gray PNG with the given pixels (x, y, value triples) set.
	 */
	private File png(File dir, String name, int... pixels) throws IOException {
		BufferedImage img = new BufferedImage(28, 28, BufferedImage.TYPE_BYTE_GRAY);
		// Every pixel starts white at 255, and only the listed triples are overwritten.
		for (int x = 0; x < 28; x++)
			for (int y = 0; y < 28; y++)
				img.getRaster().setSample(x, y, 0, 255);
		for (int i = 0; i < pixels.length; i += 3)
			img.getRaster().setSample(pixels[i], pixels[i + 1], 0, pixels[i + 2]);
		File f = new File(dir, name);
		ImageIO.write(img, "png", f);
		return f;
	}

	/**
	 * Both classes share a black bar on the left; only the right half differs: class 0 has a bar
	 * in the upper right, class 1 in the lower right. n moves the bars by a pixel or two.
	 */
	private void digits(File dir, int count) throws IOException {
		for (int n = 0; n < count; n++) {
			for (int label = 0; label < 2; label++) {
				// Two bars of 4 by 8 pixels, at three ints per pixel, make 192 ints.
				int[] pixels = new int[2 * 4 * 8 * 3];
				int p = 0;
				for (int x = 0; x < 4; x++) {
					for (int y = 0; y < 8; y++) {
						// For n = 7, n/5 is 1 and n%5 is 2, so the left bar covers x 5..8 and y
						// 8..15, and the class 1 bar covers x 21..24 and y 18..25. At n = 9 the
						// lower bar ends at y 27, the last row.
						pixels[p++] = 4 + n / 5 + x; pixels[p++] = 6 + n % 5 + y; pixels[p++] = 0;
						pixels[p++] = 20 + n / 5 + x; pixels[p++] = (label == 0 ? 2 : 16) + n % 5 + y; pixels[p++] = 0;
					}
				}
				png(dir, "img-label" + label + "-" + n + ".png", pixels);
			}
		}
	}

	@Test
	public void trainThenPredictFromSavedLayers() throws IOException {
		File train = tmp.newFolder("train"), test = tmp.newFolder("test");
		digits(train, 10);
		digits(test, 4);
		// These static fields must be set before train is called. Their 30 epochs give the 30 log
		// lines checked below.
		NNTrain.nbEpoch = 30;
		NNTrain.logFileName = new File(tmp.getRoot(), "log").getPath();
		NNTrain.validationImageDirPath = test.getPath();
		String nn = new File(tmp.getRoot(), "nn.mnist").getPath();
		new NNTrain().train(train.getPath(), nn);
		assertEquals(30, Files.readAllLines(new File(NNTrain.logFileName).toPath()).size());

		// train leaves two layer files named after nn, with .input and .output suffixes, and
		// predict gets them in that order.
		NeuralLayer[] layers = { new NeuralLayer(nn + ".input"), new NeuralLayer(nn + ".output") };
		int correct = 0;
		File[] images = test.listFiles();
		for (File f : images)
			if (new NNPredict().predict(f.getPath(), layers) == NNTrain.getClassLabel(f.getPath()))
				correct++;
		// With 4 images per class the test folder holds 8 images, so more than 7.2 correct means
		// every image must be right.
		assertTrue(correct > 0.9 * images.length);
	}

	@Test
	public void featureRules() throws IOException {
		FeatureExtraction fe = new FeatureExtraction();
		String black = png(tmp.getRoot(), "img-label7-0.png", 3, 1, 0).getPath();
		// Pixels come out one column after another, at index x*28 + y. The black pixel at x 3, y 1
		// sits at 3*28+1 and reads -1, while 1*28+3 stays white at 1.
		float[] pixels = fe.extractPixelsValue(black);
		assertEquals(784, pixels.length);
		assertEquals(-1f, pixels[3 * 28 + 1], 1e-6);
		assertEquals(1f, pixels[1 * 28 + 3], 1e-6);
		// Both getClassLabel methods must read 7 from the label part of the file name.
		assertEquals(7, FeatureExtraction.getClassLabel(black));
		assertEquals(7, NNTrain.getClassLabel(black));

		String gray = png(tmp.getRoot(), "gray.png", 2, 2, 100, 3, 2, 0).getPath();
		float[] features = fe.extractFeatures(gray);
		assertEquals(200, features.length);
		assertEquals(1f, features[0], 0);
		// Raising pixelValueThreshold to 150 lifts feature 0 from 1 to 2; the image's only
		// non-white pixels have values 100 and 0.
		fe.pixelValueThreshold = 150;
		assertEquals(2f, fe.extractFeatures(gray)[0], 0);
	}

	@Test
	public void libsvmAndArffLines() throws IOException {
		File csv = tmp.newFile("f.csv");
		// The first column is the label, and the blank middle line must yield no output line in
		// either format.
		Files.writeString(csv.toPath(), "3,0.5,0\n\n7,1,2\n");
		File libsvm = new File(tmp.getRoot(), "f.libsvm"), arff = new File(tmp.getRoot(), "f.arff");
		FeatureExtraction.toLIBSVMS(csv.getPath(), libsvm.getPath());
		FeatureExtraction.toARFF(csv.getPath(), arff.getPath(), "digits");

		// Each LIBSVM line gives the label, then the features numbered from 1 and printed as
		// floats, so 0 becomes 0.0.
		assertEquals(List.of("3 1:0.5 2:0.0", "7 1:1.0 2:2.0"), Files.readAllLines(libsvm.toPath()));
		// The ARFF output names features from 0, lists the ten digit classes, and puts the label
		// last on each data line.
		assertEquals(List.of("@RELATION digits", "@ATTRIBUTE 0 NUMERIC", "@ATTRIBUTE 1 NUMERIC",
				"@ATTRIBUTE class {0,1,2,3,4,5,6,7,8,9}", "@DATA", "0.5,0.0,3", "1.0,2.0,7"),
				Files.readAllLines(arff.toPath()));
	}
}
