package diuf.diva.ml.script;

import java.io.IOException;

import org.jdom2.Element;
import org.jdom2.JDOMException;

/**
 * One command of an XML script. execute runs an element of the script; its parameters are the
 * texts of the element's children.
 */
public abstract class AbstractCommand {
	protected XMLTrainNNScript script;
	private String name;

	public AbstractCommand(XMLTrainNNScript script){
		this.script = script;
	}

	public abstract float execute(Element e) throws IOException, JDOMException;

	public void setName(String name){ this.name = name; }

	/**
	 * Trimmed text of e's child named tag, with the script's aliases replaced.
	 */
	public String getString(Element e, String tag){
		String text = e.getChildTextTrim(tag);
		if(text == null) throw new Error("Missing " + tag + " tag in " + name);
		return script.preProcess(text);
	}

	public int getInt(Element e, String tag){ return Integer.parseInt(getString(e, tag)); }

	public float getFloat(Element e, String tag){ return Float.parseFloat(getString(e, tag)); }
}
