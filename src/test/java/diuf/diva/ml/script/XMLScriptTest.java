/*
 * Runs the XML train and test scripts end to end on generated CSV data, and checks that script
 * errors name the tag at fault. script writes XML text into the temporary folder and returns its
 * path, which is what main and the XMLTrainNNScript constructor take.
 */
package diuf.diva.ml.script;

import static diuf.diva.mnist.MainEvaluationTest.accuracy;
import static diuf.diva.mnist.MainEvaluationTest.writeCsv;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.jdom2.JDOMException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XMLScriptTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String script(String name, String xml) throws IOException {
		File f = new File(tmp.getRoot(), name);
		Files.writeString(f.toPath(), xml);
		return f.getPath();
	}

	@Test
	public void trainScriptThenTestScript() throws Exception {
		File train = writeCsv(tmp.newFile("train.csv"), 40);
		File test = writeCsv(tmp.newFile("test.csv"), 10);
		File dir = tmp.getRoot();
		// The epochs value is padded with spaces, but getString trims child text, so it still
		// parses as 20.
		XMLTrainNNScript.main(new String[] { script("train.xml", "<script>"
				+ "<nn><activation>TANH</activation><input>12</input><output>3</output>"
				+ "<learningRate>0.05</learningRate><hidden><layer>8</layer><layer>6</layer></hidden></nn>"
				+ "<epoch><epoch>20</epoch></epoch>"
				+ "<train><input>" + train + "</input><output>" + dir + "/train.log</output>"
				+ "<epochs> 20 </epochs><file>" + dir + "/nn.ser</file></train></script>") });
		assertTrue(new File(dir, "nn.ser").isFile());
		// The log must hold one line per epoch: 20 epochs give 20 lines.
		assertEquals(20, Files.readAllLines(new File(dir, "train.log").toPath()).size());

		XMLTestNN.main(new String[] { script("test.xml", "<test><nn>" + dir + "/nn.ser</nn><input>" + test
				+ "</input><output>" + dir + "/results.txt</output></test>") });
		// The test CSV holds 10 lines for each of 3 classes, hence 30 result lines before the
		// accuracy line.
		assertTrue(accuracy(new File(dir, "results.txt"), 30) > 0.8);
	}

	@Test
	public void unknownOrMissingTagsAreNamed() throws Exception {
		try {
			// An unknown command element must raise an IllegalArgumentException whose message
			// names it.
			new XMLTrainNNScript(script("a.xml", "<script><layers/></script>")).execute();
			fail();
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage().contains("<layers>"));
		}
		try {
			new XMLTrainNNScript(script("b.xml", "<script><nn><activation>TANH</activation><output>3</output>"
					+ "</nn></script>")).execute();
			fail();
		} catch (Error e) {
			assertTrue(e.getMessage().contains("input") && e.getMessage().contains("<nn>"));
		}
	}
}
