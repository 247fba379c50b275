/*
 * Stores the value getInt reads under "epoch" in the script's shared epoch field, and returns 0.
 */
package diuf.diva.ml.script;

import java.io.IOException;

import org.jdom2.Element;

public class EpochReader extends AbstractCommand{
	
	public EpochReader(XMLTrainNNScript script) {
		super(script);
	}

	@Override
	public float execute(Element e) throws IOException{		
		script.epoch = getInt(e, "epoch");
		return 0;
	}

}
