package com.fenvenex.utilities.sqlparser.comparators;

import java.util.Comparator;

/**
 * Compares two strings similary to the Java class compareTo
 * considering a string to be a long or double value if
 * possible.
 */
public class StringComparator implements Comparator
{
	/**
	 * Compare the two objects
	 * @param o1 object One
	 * @param o2 object Two
	 * @return int
	 */
	public int compare(Object o1, Object o2)
	{
		// A non-String argument makes the pair compare equal instead of throwing; a null still
		// throws NullPointerException.
		if(!o1.getClass().getName().startsWith("java.lang.String"))
			return 0;
		if(!o2.getClass().getName().startsWith("java.lang.String"))
			return 0;
		String lo1 = o1.toString();
		String lo2 = o2.toString();

		// Identical text returns 0 before any numeric parsing is tried.
		if(lo1.equals(lo2)) return 0;

		// The whole-number test runs before the double test, so two integer strings are compared
		// as long values.
		if(isLong(lo1) && isLong(lo2))
			return Long.compare(Long.parseLong(lo1.trim()), Long.parseLong(lo2.trim()));

		if(isDouble(lo1)&& isDouble(lo2))
			return Double.compare(Double.parseDouble(lo1), Double.parseDouble(lo2));

		return charCompare(lo1, lo2);
	}
	/**
	 * Perform a compare utilizing delta char values.
	 * @param st1 String One
	 * @param st2 String Two
	 * @return diff
	 */
	private static int charCompare(String st1, String st2) {
		// The first differing character decides; when one string is a prefix of the other, the
		// shorter comes first, as in compareTo.
		int answer = 0;
		char [] s1 = st1.toCharArray();
		char [] s2 = st2.toCharArray();
		for(int xx=0; xx< s1.length; xx++) {
			if(xx == s2.length) break;
			answer = s1[xx] - s2[xx];
			if(answer != 0) break;
		}
		return answer != 0 ? answer : s1.length - s2.length;
	}

	/**
	 * Check to see if a string is a long value.
	 * @param a_str
	 * @return boolean
	 */
	private boolean isLong(String a_str) {

		// strip out any leading and or trailing spaces
		String l_check = a_str.trim();
		// The trim means " 12 " passes this test.
		try {
			Long.parseLong(l_check); 
			return true;
		}
		catch (Exception p_exp) {
			return false;
		}
	}

	/**
	 * Check to see if a string is a double value.
	 * @param a_str
	 * @return boolean
	 */
	private boolean isDouble(String a_str) {

		// strip out any leading and or trailing spaces
		String l_check = a_str.trim();
		try {
			Double.parseDouble(l_check); 
			return true;
		}
		catch (Exception p_exp) {
			return false;
		}
	}

}
