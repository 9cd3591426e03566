/*
 * Resolves dotted variable references such as job.items[2].name against a context object, and also
 * offers XML escaping and literal string replacement. getValue splits the reference on dots and
 * hands each segment to getProp. getProp looks the name up on the current object and, for a
 * trailing [n], indexes the result; the value found becomes the object for the next segment.
 */
package quasarel.util;

import quasarel.IVarContext;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.beanutils.PropertyUtils;

public class UtilEl {

	static final Logger log = Logger.getLogger(UtilEl.class.getName());
	
	/**
	 * Returns the part before the first dot: job.channel gives job, and a reference without a dot
	 * comes back whole.
	 */
	public static String getVarname(String varref) {
		int dot = varref.indexOf('.');
		if (dot < 0) {
			return varref;
		} else {
			return varref.substring(0, dot);
		}
	}

	public static Object getValue(IVarContext vc, String varref) {
		return getValue((Object)vc, varref);
	}

	public static Object getValue(Object vs, String varref) {
		if (vs == null) {
			return null;
		}
		Object value = vs;
		int begin = 0;
		int dot = -1;
		while ((dot = varref.indexOf('.', begin)) > -1) {
			String propname = varref.substring(begin, dot);
			value = getProp(value, propname);
			// A null midway stops the walk and yields null; the last segment's result is returned
			// as is.
			if (value == null) {
				return null;
			}
			begin = dot + 1;
		}
		value = getProp(value, varref.substring(begin));

		return value;
	}

	private static Object getProp(Object obj, String prop) {
		boolean found = false;
		int bracket = prop.indexOf('[');
		int index = -1;
		if (bracket > -1) {
			// Assumes the closing bracket is the last character: items[2] gives index 2 and name
			// items, and a non-digit index throws NumberFormatException.
			index = Integer.parseInt(prop.substring(bracket + 1, prop.length() - 1));
			prop = prop.substring(0, bracket);
		}
		Class c = obj.getClass();
		Object value = null;

		// Lookup order: an IVarContext answers through getVar, even with null; otherwise a
		// readable bean property is used; otherwise a public get(Object) method, such as a Map's.
		if (obj instanceof IVarContext) {
			value = ((IVarContext) obj).getVar(prop);
			found = true;
		}

		if (!found) {
			if (PropertyUtils.isReadable(obj, prop)) {
				try {
					value = PropertyUtils.getProperty(obj, prop);
				} catch (IllegalAccessException ex) {
					log.log(Level.SEVERE, null, ex);
				} catch (InvocationTargetException ex) {
					log.log(Level.SEVERE, null, ex);
				} catch (NoSuchMethodException ex) {
					log.log(Level.SEVERE, null, ex);
				}
				// The segment is marked found even when the read failed and was logged, so
				// get(Object) is not tried and the value stays null.
				found = true;
			}
		}

		if (!found) {
			try {
				// public abstract Object get(Object key)
				Method m = c.getMethod("get", Object.class);
				value = m.invoke(obj, prop);
				found = true;
			} catch (NoSuchMethodException e) {
				log.log(Level.INFO, new StringBuilder(c.getName()).append("无get('").append(prop).append("')方法").toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (index > -1 && value != null) {
			try {
				c = value.getClass();
				// The index is applied through a public get(int), as on a List; any failure,
				// including an out-of-range index, gives null.
				Method m = c.getMethod("get", Integer.TYPE);
				return m.invoke(value, index);
			} catch (Exception e) {
				return null;
			}

		}
		return value;
	}

	private static boolean isIntString(String str) {
		if (str == null || str.length() == 0) {
			return false;
		}
		String ref = "0123456789";
		for (int i = 0; i < str.length(); i++) {
			if (ref.indexOf(str.charAt(i)) == -1) {
				return false;
			}
		}
		return true;
	}

	// escapes the XML special characters &, <, > and "
	public static String xmlfilter(String str) {
		if (str == null) {
			return null;
		}
		// Ampersands go first so that the entities added by the later replacements are not escaped
		// again.
		str = replace(str, "&", "&amp;");
		str = replace(str, "<", "&lt;");
		str = replace(str, ">", "&gt;");
		str = replace(str, "\"", "&quot;");
		return str;
	}

	public static String replace(String mainString, String oldString, String newString) {
		if (mainString == null) {
			return null;
		}
		if (oldString == null || oldString.length() == 0) {
			return mainString;
		}
		if (newString == null) {
			newString = "";
		}
		// replace from the last occurrence backwards so earlier indexes stay valid
		int i = mainString.lastIndexOf(oldString);
		if (i < 0) {
			return mainString;
		}
		StringBuffer mainSb = new StringBuffer(mainString);
		// Positions come from the unchanged mainString while edits go into the buffer, so
		// replace("a<b<c", "<", "&lt;") edits index 3, then index 1. An empty oldString returns
		// the input unchanged, and a null newString deletes each match.
		for (; i >= 0; i = mainString.lastIndexOf(oldString, i - 1)) {
			mainSb.replace(i, i + oldString.length(), newString);
		}
		return mainSb.toString();

	}

}
