/*
 * Trains the layers that NNCreator left in the shared script on a labelled CSV file, then saves
 * them and the error curve. Each line holds a class label followed by features, and lines with a
 * single field are skipped. Every epoch shuffles the samples; for each sample it computes all
 * layers, takes the highest output as the prediction, sets a one-hot target, back-propagates and
 * updates weights. Afterwards the layer array is serialized to the file path, and each epoch's
 * mean error is written, one per line, to the output path.
 */
package diuf.diva.ml.script;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;

import javafx.util.Pair;

import org.jdom2.Element;

public class TrainNN extends AbstractCommand{
	
	public TrainNN(XMLTrainNNScript script) {
		super(script);
	}

	@Override
	public float execute(Element e) throws IOException {
		String inputFilePath = getString(e, "input");
		String outputFilePath = getString(e, "output");
		int epochs = getInt(e, "epochs");
		String nnFilePath = getString(e, "file");
		
		ArrayList<Pair<Integer, float[]>> data = new ArrayList<Pair<Integer, float[]>>();
		
		BufferedReader br = new BufferedReader(new FileReader(inputFilePath));
		try {
			String strLine;
			while ((strLine = br.readLine()) != null){
				//Class label first, then the features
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
		
		float[] errors = new float[epochs];
		for(int epoch = 0; epoch < epochs; epoch++){
			Collections.shuffle(data);
			float error = 0.0f;
			int cError = 0;
			long chrono = System.currentTimeMillis();
			for(Pair<Integer, float[]> dat : data){
				//The first layer represents computation of the feature vector
				script.nnLayers[0].setInputArray(dat.getValue());
				for(int i = 0; i < script.nnLayers.length; i++){
					script.nnLayers[i].compute();
				}

				int predicted = 0;
				// Arg-max over the outputs; strict > keeps the lower index on ties, so [0.2, 0.7,
				// 0.7] gives 1.
				for(int i = 1; i < script.nnLayers[script.nnLayers.length - 1].getOutputSize(); i++){
					if(script.nnLayers[script.nnLayers.length - 1].getOutput()[i] >
					script.nnLayers[script.nnLayers.length - 1].getOutput()[predicted]){
						predicted = i;
					}
				}
				int expected = dat.getKey();
				
				for(int n = 0; n < script.nnLayers[script.nnLayers.length - 1].getOutputSize(); n++){
					// One-hot target: expected 2 with four outputs gives [0, 0, 1, 0]; a label
					// outside the range gives all zeros.
					script.nnLayers[script.nnLayers.length - 1].setExpected(n, (n == expected)? 1 : 0);
				}
				
				//Check for number of misclassifications
				cError += (predicted == expected)? 0 : 1;
				//Back-propagate from output layer
				for(int i = script.nnLayers.length - 1; i >= 1; i--){
					script.nnLayers[i].backPropagate();
				}
				//Updates the weights
				for(int i = 0; i < script.nnLayers.length - 1; i++){
					script.nnLayers[i].learn();
				}
				//Output layer
				error += script.nnLayers[script.nnLayers.length - 1].learn();
			}
			
			// Mean over samples of the values the output layer's learn returned; an empty file
			// gives 0/0, which is NaN.
			error /= data.size();
			long dt = System.currentTimeMillis() - chrono;
			//Print out error for each epoch
			System.out.println("#epoch: " + (epoch + 1) + " error: " + error 
			+ "\ttime=" +dt/1000.0f + "\t" + "mismatches: " + 100.0f*cError/data.size() );
			
			errors[epoch] = error;
		}
		//Write the output to a file
		FileOutputStream fos = new FileOutputStream(nnFilePath);
		ObjectOutputStream oos = new ObjectOutputStream(fos);
		// The whole array is written as one object, which XMLTestNN reads back as
		// SpecialNeuralLayer[].
		oos.writeObject(script.nnLayers);
		oos.close();
		
		File outputFile = new File(outputFilePath);
		if(!outputFile.exists()){
			outputFile.createNewFile();
		}
		
		BufferedWriter bw = new BufferedWriter(new FileWriter(outputFile.getAbsoluteFile()));
		for(int i = 0; i < errors.length; i++){
			bw.write(errors[i] + "\n");
		}
		bw.close();
		
		System.out.println("Done");
		return 0;
	}

}
