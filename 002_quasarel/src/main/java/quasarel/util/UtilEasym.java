package quasarel.util;

import java.util.ResourceBundle;

public class UtilEasym {

	public static String getProp(String prop) {
		// A missing key gives null; a missing quasarel bundle is not caught here.
		ResourceBundle rb = ResourceBundle.getBundle("quasarel");
		try {
			return rb.getString(prop);
		} catch (Exception e) {
			return null;
		}
	}

	public static String getPropDefault(String prop, String defaultvalue) {
		String res = getProp(prop);
		return res == null ? defaultvalue : res;
	}

}
