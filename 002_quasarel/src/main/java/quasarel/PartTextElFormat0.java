package quasarel;

import quasarel.util.UtilEl;
import quasarel.util.UtilLang;

import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * !方式的，用上下文中的formatter格式化变量值
 */
public class PartTextElFormat0 extends IETemplate {
	final static Logger log = Logger.getLogger(PartTextElFormat0.class.getName());

	String varref;

	String methodname;

	public PartTextElFormat0(String el) {
		int bangIndex = el.indexOf('!');
		varref = el.substring(2, bangIndex).trim();
		methodname = el.substring(bangIndex + 1, el.length() - 1).trim();
	}

	public void write(IVarContext vs, PrintWriter pw) {
		Object value = UtilEl.getValue(vs, varref);
		// The context must supply a formatter, since its class is read directly.
		Object formatter = vs.getFormatter();
		Class fclass = formatter.getClass();
		String result = null;
			try {
				Method fmethod = UtilLang.getMethod(fclass, methodname);
				// Lookup or invocation failures, including a non-String result, are logged and
				// rethrown as VarContextException.
				result = (String) fmethod.invoke(formatter, varref, value);
			} catch (Exception e) {
				log.log(Level.WARNING,"var write:",e);
				throw new VarContextException(e);
			}
		if (result != null)
			pw.write(result);
	}
}
