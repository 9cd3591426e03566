package quasarel.util;

import java.lang.reflect.Method;

public class UtilLang {

	/**
	 * Finds a public method by its name alone, whatever its parameter types. Throws
	 * NoSuchMethodException when the class has none of that name.
	 */
	public static Method getMethod(Class cclass, String methodname) throws NoSuchMethodException {
		for (Method m : cclass.getMethods()) {
			if (m.getName().equals(methodname)) {
				return m;
			}
		}
		throw new NoSuchMethodException(cclass.getName() + "." + methodname);
	}

}
