/*
 * Runs MainEvaluation on generated three-class CSV files and checks its log and results. writeCsv
 * and accuracy are also used by the XML script test. Each class lifts its own block of four
 * features, so accuracy above 0.8 after 20 epochs is required.
 */
package diuf.diva.mnist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainEvaluationTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes linesPerClass lines "label,f0,...,f11" for each of 3 classes: features 4*label to
	 * 4*label+3 are near 1, the others near 0.
	 */
	public static File writeCsv(File f, int linesPerClass) throws IOException {
		// Seeding the random generator with the hash of the file name makes each file's content
		// repeat from run to run.
		Random r = new Random(f.getName().hashCode());
		StringBuilder sb = new StringBuilder();
		for (int n = 0; n < linesPerClass; n++) {
			for (int label = 0; label < 3; label++) {
				sb.append(label);
				for (int j = 0; j < 12; j++)
					sb.append(",").append((j / 4 == label ? 1 : 0) + 0.2f * (r.nextFloat() - 0.5f));
				sb.append("\n");
			}
		}
		Files.writeString(f.toPath(), sb);
		return f;
	}

	/**
	 * Reads the accuracy from the last line of a results file, after checking one result line
	 * per test line.
	 */
	public static double accuracy(File results, int testLines) throws IOException {
		List<String> lines = Files.readAllLines(results.toPath());
		// The results file must hold one result line per test line plus the final accuracy line.
		// The first line must read result: followed by two single digits.
		assertEquals(testLines + 1, lines.size());
		assertTrue(lines.get(0).matches("result: \\d,\\d"));
		return Double.parseDouble(lines.get(testLines).substring("accuracy: ".length()));
	}

	@Test
	public void runTrainsThenWritesLogAndResults() throws IOException {
		File train = writeCsv(tmp.newFile("train.csv"), 40);
		File test = writeCsv(tmp.newFile("test.csv"), 10);
		File log = new File(tmp.getRoot(), "log.txt");
		File results = new File(tmp.getRoot(), "res.txt");
		// The options are followed by the paths of the train CSV, test CSV, log and results files,
		// in that order.
		new MainEvaluation().run(new String[] { "-a", "TANH", "-f", "12", "-n", "8", "-o", "3", "-l", "0.05",
				"-e", "20", train.getPath(), test.getPath(), log.getPath(), results.getPath() });

		assertEquals(20, Files.readAllLines(log.toPath()).size());
		assertTrue(accuracy(results, 30) > 0.8);
	}
}
