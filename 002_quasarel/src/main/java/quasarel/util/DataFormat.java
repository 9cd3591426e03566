/*
 * Formatters that turn a template variable's value into display text; each takes the variable name
 * and the value. All but key map a null value to an empty string, and yyyymmdd and the numberN
 * methods also map an UnDefined value to it.
 */
package quasarel.util;

import quasarel.UnDefined;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class DataFormat {

	/**
	 * One instance is shared by every caller, and SimpleDateFormat is not thread-safe, so yyyymmdd
	 * formats inside a block synchronized on it.
	 */
	static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

	public static String key(String varname, Object value) {
		if (value == null) {
			// A null value renders as the variable name between question marks, so varname job
			// gives ?job?.
			return new StringBuilder("?").append(varname).append("?").toString();
		}
		return value.toString();
	}

	public static String same(String varname, Object value) {
		//if the value is null return "";
		if (value == null) {
			return "";
		}
		return value.toString();
	}

	public static String yyyymmdd(String varname, Object date) {
		if (date == null || date instanceof UnDefined) {
			return "";
		}
		synchronized (dateFormat) {
			return dateFormat.format(date);
		}
	}

	public static String number1(String varname, Object value) {
		if (value == null || value instanceof UnDefined) {
			return "";
		}
		// The value must be a Double or the cast throws ClassCastException. Dividing by one at
		// scale 1 with HALF_UP rounds it, so 1.25 gives 1.3 and 2.0 gives 2.0; number2 and number3
		// differ only in the scale.
		BigDecimal bd = BigDecimal.valueOf(((Double)value).doubleValue());
		return bd.divide(new BigDecimal(1), 1, BigDecimal.ROUND_HALF_UP).toString();
	}

	public static String number2(String varname, Object value) {
		if (value == null || value instanceof UnDefined) {
			return "";
		}
		BigDecimal bd = BigDecimal.valueOf(((Double)value).doubleValue());
		return bd.divide(new BigDecimal(1), 2, BigDecimal.ROUND_HALF_UP).toString();
	}

	public static String number3(String varname, Object value) {
		if (value == null || value instanceof UnDefined) {
			return "";
		}
		BigDecimal bd = BigDecimal.valueOf(((Double)value).doubleValue());
		return bd.divide(new BigDecimal(1), 3, BigDecimal.ROUND_HALF_UP).toString();
	}
}
