/*
 * Base of every template node: subclasses write output for a variable context, and toString(vs)
 * collects that output into a string.
 */
package quasarel;

import java.io.PrintWriter;
import java.io.StringWriter;

public abstract class IETemplate {
	public abstract void write(IVarContext vs, PrintWriter pw);

	public String toString(IVarContext vs) {
		StringWriter strWriter = new StringWriter();
		PrintWriter printer = new PrintWriter(strWriter);
		write(vs, printer);
		return strWriter.toString();
	}
}
