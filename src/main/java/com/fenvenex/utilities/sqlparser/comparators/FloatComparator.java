package com.fenvenex.utilities.sqlparser.comparators;

import java.util.Comparator;

/**
 * Compares two float objects or two objects which could be
 * converted to floats.
 * Note:<br> If any exceptions occur, they are trapped.
 * 		   If anything goes wrong, result=0 
 *
 */
public class FloatComparator implements Comparator {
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
		float io1 = convertInputToFloat(o1);
		float io2 = convertInputToFloat(o2);
			
		return Float.compare(io1, io2);
	}
	private static float convertInputToFloat(Object obj)
	{
		float answer = 0;
		// The class name is matched by prefix, so StringBuilder and StringBuffer also take this
		// branch and are parsed from their toString() text.
		if(obj.getClass().getName().startsWith("java.lang.String"))
		{
			answer = convertStringToFloat(obj.toString());
		}
		else if(obj.getClass().getName().startsWith("java.lang.Integer"))
		{
			answer = ((Integer)obj).floatValue();
		}
		else if(obj.getClass().getName().startsWith("java.lang.Float"))
	    {
	    	answer = ((Float)obj).floatValue();
	    }
	    else if(obj.getClass().getName().startsWith("java.lang.Double"))
	    {
	    	answer = ((Double)obj).floatValue();
	    }
		// Any type not listed, such as Long, converts to 0.
		return answer;
	}
	private static float convertStringToFloat(String str)
	{
		try
		{
			return Float.parseFloat(str);
		}
		catch(NumberFormatException nFE)
		{
			// Text that is not a number counts as 0, so "abc" compares equal to "0".
			return 0;
		}
	}
}
