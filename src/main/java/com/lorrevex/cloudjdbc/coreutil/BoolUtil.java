package com.lorrevex.cloudjdbc.coreutil;

public class BoolUtil {

	/**
	 * Reads true/yes/y/1 and false/no/n/0 in any case, around spaces; anything else, null
	 * included, gives the default.
	 */
	public static boolean interpretBoolean(String a_value, boolean a_default) {
		if (a_value == null)
			return a_default;
		// Trimming and lowercasing first lets inputs such as " TRUE " or "Yes" match the lowercase
		// literals.
		String vv = a_value.trim().toLowerCase();
		if (vv.equals("true") || vv.equals("yes") || vv.equals("y") || vv.equals("1"))
			return true;
		if (vv.equals("false") || vv.equals("no") || vv.equals("n") || vv.equals("0"))
			return false;
		return a_default;
	}
}
