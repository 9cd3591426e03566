/*
 * Renders ${name?method}: the method is looked up once, at construction, on the class named by the
 * format property (default quasarel.util.DataFormat), and each write calls it with the variable
 * reference and its value and writes the returned string.
 */
package quasarel;

import quasarel.util.UtilEasym;
import quasarel.util.UtilEl;
import quasarel.util.UtilLang;

import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PartTextElFormat extends IETemplate {
	final static Logger log = Logger.getLogger(PartTextElFormat.class.getName());
	private static String fclass = UtilEasym.getPropDefault("format",
			"quasarel.util.DataFormat");

	String varref;

	Method fmethod = null;

	public PartTextElFormat(String el) {
		int quindex = el.indexOf('?');
		varref = el.substring(2, quindex).trim();
		// For ${price ? money}, varref is price and methodname is money.
		String methodname = el.substring(quindex + 1, el.length() - 1).trim();
		try {
			Class cclass = Class.forName(fclass);
			fmethod = UtilLang.getMethod(cclass, methodname);
		} catch (Exception e) {
			log.log(Level.WARNING,"method error : "+methodname,e);
			// A failed lookup is only logged; write then outputs nothing for this expression.
			fmethod = null;
		}
	}

	public void write(IVarContext vs, PrintWriter pw) {
		Object value = UtilEl.getValue(vs, varref);
		String result = null;
		if (fmethod != null) {
			try {
				// Invoked with a null target, so the method must be static and return a String;
				// any failure is rethrown as VarContextException.
				result = (String) fmethod.invoke(null, varref, value);
			} catch (Exception e) {
				log.log(Level.WARNING,"var write:",e);
				throw new VarContextException(e);
			}
		}
		if (result != null)
			pw.write(result);
	}
}
