package com.fenvenex.utilities.sqlparser.comparators;

import java.util.Comparator;

/**
 * Compares two integer objects or two objects which could be
 * converted to integers.
 * Note: If any exceptions occur, they are trapped.
 * 		   If anything goes wrong, result=0 
 *
 */
public class IntegerComparator implements Comparator 
{
	/**
	 * Compare the two objects
	 * @param o1 Object One
	 * @param o2 Object Two
	 * @return int
	 */
	public int compare(Object o1, Object o2)
	{
		// A null argument throws NullPointerException in the conversion, because getClass() is
		// called on it.
		int io1 = convertInputToInt(o1);
		int io2 = convertInputToInt(o2);
			
		return Integer.compare(io1, io2);
	}
	private static int convertInputToInt(Object obj)
	{
		int answer = 0;
		// The prefix match also sends StringBuilder and StringBuffer here, parsed from their text.
		if(obj.getClass().getName().startsWith("java.lang.String"))
		{
			answer = convertStringToInt(obj.toString());
		}
		else if(obj.getClass().getName().startsWith("java.lang.Integer"))
		{
			answer = (Integer)obj;
		}
		else if(obj.getClass().getName().startsWith("java.lang.Float"))
	    {
	    	// Fractions are cut toward zero, so 2.9f becomes 2 and -2.9f becomes -2; NaN becomes
	    	// 0.
	    	answer = ((Float)obj).intValue();
	    }
	    else if(obj.getClass().getName().startsWith("java.lang.Double"))
	    {
	    	answer = ((Double)obj).intValue();
	    }
		// Types not listed, such as Long, become 0.
		return answer;
	}
	private static int convertStringToInt(String str)
	{
		try
		{
			return Integer.parseInt(str);
		}
		catch(NumberFormatException nFE)
		{
			// Text that is not a whole number, such as "1.5", becomes 0.
			return 0;
		}
	}
}
