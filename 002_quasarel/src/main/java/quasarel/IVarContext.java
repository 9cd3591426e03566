/*
 * Lookup surface templates render against: variables, definedness, nested context lists and a
 * formatter.
 */
package quasarel;

import java.util.List;

public interface IVarContext {
	Object getVar(String name);

	boolean defined(String name);

	List<IVarContext> getList(String name);

	Object getFormatter();
}
