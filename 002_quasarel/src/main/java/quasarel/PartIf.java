/*
 * Renders its body with the same context unless the variable is undefined, null, an empty string,
 * Long or Integer zero, or Boolean false.
 */
package quasarel;

import quasarel.util.UtilEl;

import java.io.PrintWriter;

public class PartIf extends IETemplate {
	IETemplate et = null;
	String name = null;

	public PartIf(String _name, IETemplate _et) {
		name = _name;
		et = _et;
	}

	@Override
	public void write(IVarContext vs, PrintWriter pw) {
		UtilEl.getVarname(name);
		Object varvalue = UtilEl.getValue(vs, name);
		if (varvalue instanceof UnDefined)
			return;
		
		// Only Long and Integer zero count as false; a Double 0.0, for example, still renders the
		// body.
		if (varvalue == null || "".equals(varvalue) || new Long(0L).equals(varvalue)
				|| new Integer(0).equals(varvalue))
			return;
		if (varvalue instanceof Boolean) {
			Boolean b = (Boolean) varvalue;
			if (!b.booleanValue())
				return;
		}

		et.write(vs, pw);
	}
}
