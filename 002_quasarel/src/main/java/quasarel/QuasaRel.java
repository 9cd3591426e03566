/*
 * Root template node: keeps parsed parts in source order and renders each in turn against the same
 * context.
 */
package quasarel;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class QuasaRel extends IETemplate {
	List parts = new ArrayList();

	public void write(IVarContext vs, PrintWriter pw) {
		if (parts == null)
			return;
		Iterator iter = parts.iterator();
		while (iter.hasNext()) {
			IETemplate match = (IETemplate) iter.next();
			match.write(vs, pw);
		}
	}
	
	public void addPart(IETemplate et) {
		// Ignored sections are dropped here, so they never reach the part list.
		if (et instanceof PartIgnore)
			return;
		parts.add(et);
	}
}
