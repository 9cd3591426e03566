/*
 * Literal text piece that writes its text unchanged; toString returns it directly without a
 * writer.
 */
package quasarel;

import java.io.PrintWriter;

public class PartTextStatic extends IETemplate {
	String text;

	public PartTextStatic(String _text) {
		text = _text;
	}

	public String toString(IVarContext vs) {
		return text;
	}

	public void write(IVarContext vs, PrintWriter pw) {
		pw.write(text);
	}
}
