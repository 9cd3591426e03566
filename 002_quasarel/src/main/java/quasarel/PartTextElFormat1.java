/*
 * Renders ${name#method} through the context's formatter like PartTextElFormat0, but never reads
 * the variable: the method receives only the reference name and a null value.
 */
package quasarel;

import quasarel.util.UtilLang;

import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * #方式的，用上下文中的formatter处理，只传入变量名
 */
public class PartTextElFormat1 extends IETemplate {
	final static Logger log = Logger.getLogger(PartTextElFormat1.class.getName());

	String varref;

	String methodname;

	public PartTextElFormat1(String el) {
		int hashIndex = el.indexOf('#');
		varref = el.substring(2, hashIndex).trim();
		methodname = el.substring(hashIndex + 1, el.length() - 1).trim();
	}

	public void write(IVarContext vs, PrintWriter pw) {
		String result = null;
		Object formatter = vs.getFormatter();
		Class fclass = formatter.getClass();

			try {
				Method fmethod = UtilLang.getMethod(fclass, methodname);	
				// Any lookup, invocation or cast failure is logged and rethrown as
				// VarContextException; a null result writes nothing.
				result = (String) fmethod.invoke(formatter, varref, null);
			} catch (Exception e) {
				log.log(Level.WARNING,"var write:",e);
				throw new VarContextException(e);
			}
		if (result != null){
			pw.write(result);
		}
	}

}
