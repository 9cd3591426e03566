package quasarel;

import java.io.PrintWriter;

/**
 * Writes nothing, and QuasaRel.addPart discards it.
 */
public class PartIgnore extends IETemplate {

	public PartIgnore(String _text) {
	}

	@Override
	public void write(IVarContext vs, PrintWriter pw) {
	}
}
