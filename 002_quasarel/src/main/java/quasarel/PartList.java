/*
 * Repeats its body once per context in the named list, rendering each item against its own
 * context; a missing list renders nothing.
 */
package quasarel;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;

public class PartList extends IETemplate {
	IETemplate etemp = null;
	String name = null;

	public PartList(String _name, IETemplate _et) {
		name = _name;
		etemp = _et;
	}

	@Override
	public void write(IVarContext vs, PrintWriter pw) {
		List vses = vs.getList(name);
		if (vses == null)
			return;
		Iterator iter = vses.iterator();
		while (iter.hasNext()) {
			IVarContext value = (IVarContext) iter.next();
			etemp.write(value, pw);
		}
	}
}
