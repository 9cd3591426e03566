/*
 * Renders a plain ${name} expression: the trimmed reference is looked up through UtilEl and its
 * string form is written, passed through UtilEl.xmlfilter unless the xmlfilter property is not
 * "true"; null writes nothing.
 */
package quasarel;

import quasarel.util.UtilEasym;
import quasarel.util.UtilEl;

import java.io.PrintWriter;

public class PartTextEl extends IETemplate {
	private final static boolean xmlfilter = "true".equals(UtilEasym
			.getPropDefault("xmlfilter", "true"));

	String varref;

	public PartTextEl(String el) {
		varref = el.substring(2, el.length() - 1).trim();
	}

	public void write(IVarContext vs, PrintWriter pw) {
		Object value = UtilEl.getValue(vs, varref);
		if (value != null){
			if(xmlfilter)
				pw.write(UtilEl.xmlfilter(value.toString()));
			else
				pw.write(value.toString());
		}
			
	}
}
