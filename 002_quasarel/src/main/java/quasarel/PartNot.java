/*
 * Inverse of PartIf: renders its body with the same context exactly when the variable is
 * undefined, null, an empty string, Long or Integer zero, or Boolean false.
 */
package quasarel;

import quasarel.util.UtilEl;

import java.io.PrintWriter;

public class PartNot extends IETemplate {
	IETemplate et = null;
	String name = null;

	public PartNot(String _name, IETemplate _et) {
		name = _name;
		et = _et;
	}

	@Override
	public void write(IVarContext vs, PrintWriter pw) {
		UtilEl.getVarname(name);
		Object varvalue = UtilEl.getValue(vs, name);
		if (varvalue instanceof UnDefined) {
			et.write(vs, pw);
			return;
		}

		if (varvalue != null && !"".equals(varvalue)
				&& !new Long(0L).equals(varvalue)
				&& !new Integer(0).equals(varvalue)) {
			if (varvalue instanceof Boolean) {
				Boolean b = (Boolean) varvalue;
				if (!b.booleanValue()) {
					et.write(vs, pw);
					return;
				}
			}
			// Any other value, including Boolean true, suppresses the body.
			return;
		}
		et.write(vs, pw);
	}
}
