/*
 * Evaluates a saved network on a labelled CSV file named in an XML config whose root needs nn,
 * input and output children; a missing one throws Error. The layer array is deserialized. Each
 * line with more than one field is then split into label and features, pushed through all layers
 * and classified by its highest output. Each sample is written as "result: label,predicted", and
 * the fraction correct is written last and printed.
 */
package diuf.diva.ml.script;

import diuf.diva.ml.nn.SpecialNeuralLayer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashMap;
import java.util.Map;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

public class XMLTestNN {
	private Element root;
	private Map<String, AbstractCommand> commands = new HashMap<String, AbstractCommand>();
	private Map<String, String> alias = new HashMap<String, String>();
	float lastResult = 0.0f;
	private BufferedWriter logFile = null;
	
	public void execute(String xmlName) throws JDOMException, IOException, ClassNotFoundException{		
		SAXBuilder builder = new SAXBuilder();
		Document xml = builder.build(new File(xmlName));
		root = xml.getRootElement();
		
		//Read in the nn model
		String nnFilePath = root.getChildText("nn");
		if(nnFilePath == null) throw new Error("Missing nn tag");
		// The model is read before the output file is opened, so a bad model path creates no
		// output file.
		SpecialNeuralLayer[] nnLayers;
		try (FileInputStream fin = new FileInputStream(nnFilePath);
				ObjectInputStream ois = new ObjectInputStream(fin)) {
			nnLayers = (SpecialNeuralLayer[]) ois.readObject();
		}
		
		int nbCorrect = 0;
		int nbData = 0;
		
		String outputFilePath = root.getChildText("output");
		if(outputFilePath == null) throw new Error("Missing output tag");
		BufferedWriter bw = new BufferedWriter(
							new FileWriter(outputFilePath));
		BufferedReader br = null;
		try {
			String featureFilePath = root.getChildText("input");
			if(featureFilePath == null) throw new Error("Missing input tag");
			br = new BufferedReader(
					new FileReader(featureFilePath));
			String strLine;
			while ((strLine = br.readLine()) != null){
				String[] strs = strLine.split(",");
				if(strs.length > 1){
					nbData++;
					int classLabel = Integer.parseInt(strs[0]);
					float[] features = new float[strs.length - 1];
					for (int i = 0; i < features.length; i++) {
						features[i] = Float.parseFloat(strs[i+1]);
					}
				
					//Check whether it is correct or not
					nnLayers[0].setInputArray(features);
					for(int i = 1; i < nnLayers.length; i++){
						nnLayers[i].setInputArray(nnLayers[i-1].getOutput());
					}
					for(int i = 1; i < nnLayers.length; i++){
						nnLayers[i].setPreviousError(nnLayers[i-1].getError());
					}
					for(SpecialNeuralLayer nl : nnLayers){
						nl.compute();
					}
				
					int predict = 0;
					float[] output = nnLayers[nnLayers.length - 1].getOutput();
					// Ties keep the lower index, as in TrainNN.
					for(int i = 1; i < output.length; i++){
						if(output[i] > output[predict])
							predict = i;
					}
				
					if(classLabel == predict)
						nbCorrect++;
				
					bw.write("result: " + classLabel + "," + predict+"\n");
				}
			}
			// With no data lines this is 0.0/0, which is NaN; the accuracy line has no trailing
			// newline.
			double accuracy = (nbCorrect*1.0)/nbData;
			bw.write("accuracy: " + accuracy);
			System.out.println("accuracy: " + accuracy);
			System.out.println("Done.");
		} finally {
			//Close input file
			if (br != null) {
				br.close();
			}
			//Close output file
			if(bw != null)
				bw.close();
		}
	}

	public static void main(String[] args) throws JDOMException, IOException, ClassNotFoundException{
		// args[0] is the XML config path; running with no argument throws
		// ArrayIndexOutOfBoundsException.
		new XMLTestNN().execute(args[0]);
	}
}
