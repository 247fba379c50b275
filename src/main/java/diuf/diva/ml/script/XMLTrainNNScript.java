package diuf.diva.ml.script;

import diuf.diva.ml.nn.SpecialNeuralLayer;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

/**
 * Manager of modules definition based on an XML description.
 *
 */
public class XMLTrainNNScript {
	private Element root;  // first element of the xml scripts
	private Map<String, AbstractCommand> commands = new HashMap<String, AbstractCommand>();
	private Map<String, String> alias = new HashMap<String, String>();
	float lastResult = 0.0f;
	private BufferedWriter logFile = null;
	
	/**
	 * Set by the <nn> command and read by <train>, so <nn> must appear first in the script.
	 */
	SpecialNeuralLayer[] nnLayers;
	int epoch;
	float[] features;
	String outputFilePath;

	/**
	 * Constructor xml for modules definition based on an XML description.
	 * @param xmlName: the name of the xml script
	 * @throws JDOMException
	 * @throws IOException
	 */
	public XMLTrainNNScript(String xmlName) throws JDOMException, IOException{
		SAXBuilder builder = new SAXBuilder();
		Document xml = builder.build(new File(xmlName));
		root = xml.getRootElement();
		this.initCommandMap();
	}
	
	// initial all hashmap of commands
	private void initCommandMap(){
		// The map keys are the bare tag names; the bracketed form is only the command's name.
		this.addCommand("nn", new NNCreator(this));
		this.addCommand("train", new TrainNN(this));
		this.addCommand("epoch", new EpochReader(this));
	}
	
	// add a command to hashmap, <name> is a tag of input module in xml script
	private void addCommand(String name, AbstractCommand cmd){
		cmd.setName("<"+name+">");
		commands.put(name, cmd);
	}
	
	/**
	 * Execute every command of the script in order
	 * @throws IOException
	 * @throws JDOMException
	 */
	public void execute() throws IOException, JDOMException{
		// Children run in document order. An unknown tag throws only when it is reached, so
		// earlier commands will already have run.
		for(Element e : root.getChildren()){
			String name = e.getName();
			if(!commands.containsKey(name))
				throw new IllegalArgumentException("\n<"+name+"> does not correspond to any command");
			else{
				lastResult = commands.get(name).execute(e);
			}
		}
	}
	
	/**
	 * Replace all aliases of the input string by associated strings
	 * @param in: the input string
	 * @return the input string when all aliases are replaced
	 */
	public String preProcess(String in){
		// replaceAll treats each key as a regular expression. With several aliases, replacements
		// apply in HashMap order, which is unspecified.
		for(String key : alias.keySet())
			in = in.replaceAll(key, alias.get(key));
		return in;
	}

	// set alias string, <key> is new alias
	public void setAlias(String key, String value){
		alias.put(key, value);
	}
	
	// check whether alias <key> exist or not.
	public boolean aliasExist(String key){
		return alias.containsKey(key);
	}
	// init a file to write log.
	public void setLogFile(String fName) throws IOException{
		// Opened in append mode, so successive runs add to the same file.
		logFile = new BufferedWriter(new FileWriter(fName, true));
	}
	
	/**
	 * Write the input string to the log file
	 * @param text: the string to be written
	 * @throws IOException
	 */
	public void log(String text) throws IOException{
		if(logFile == null){
			// The log opens lazily on the first write, using "dae-log" in the working directory by
			// default.
			setLogFile("dae-log");
		}
		logFile.write(text + "\n");
		// Flushed after every line, so the file is current even if the program stops.
		logFile.flush();
	}

	public static void main(String[] args) throws IOException, JDOMException{
		new XMLTrainNNScript(args[0]).execute();
	}
}
