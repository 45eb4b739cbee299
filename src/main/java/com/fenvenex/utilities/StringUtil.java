/*
 * Static string helpers: an emptiness test, rewriting a version segment to latest, and left, right
 * and centre padding. They also cover separator splitting with options for runs, kept separators
 * and double quotes, joining, fixed-size chunking, and a console dump of a JDBC ResultSet. The
 * split variants all end by adding the text after the last separator, so they return at least one
 * element.
 */
package com.fenvenex.utilities;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

public class StringUtil {
	

  /**
   * False only for null or the empty string; a string of spaces counts as valid.
   */
  public static boolean isValid(String ss) {
	  if (ss==null) return false;
	  if ("".equalsIgnoreCase(ss)) {
		  return false;
	  }
	  return true;
  }

  /**
   * Replaces the text between the last sep before the first dot and the first sep after the last
   * dot with latest: "app-1.2.3-bin" with "-" gives left "app-" and right "-bin", so
   * "app-latest-bin". Input with no dot, or a dot only at index 0, comes back unchanged.
   */
  public static String swapVersionLatest(String ss, String sep){
	  if(ss.indexOf(".") > 0){
		  String left = ss.substring(0,ss.indexOf("."));
		  String right = ss.substring(ss.lastIndexOf("."));
		  
		  left = left.substring(0,left.lastIndexOf(sep)+1);
		  // With no sep after the last dot, the version runs to the end.
		  right = right.indexOf(sep) >= 0 ? right.substring(right.indexOf(sep)) : "";
		  ss = left+"latest"+right;
	  }
	  return ss;
  }
  
  
	public static String rpad(String in, int len) {
		return rpad(in, len, " ");
	}
	
	
	/**
	 * Appends ss once per missing character, so a multi-character ss overshoots: rpad("ab", 5,
	 * "xy") gives "abxyxyxy". Input already len long or longer is returned as is, never cut.
	 */
	public static String rpad(String in, int len, String ss) {
		String answer = in;
	    if (in.length() < len) {
	        for (int xx=0; xx<len-in.length(); xx++) {
	          answer += ss;
	        }
	    } 
	    return answer;
	}
	  
	public static String lpad(String in, int len) {
		return lpad(in, len, " ");
	}
	
	/**
	 * Same rule as rpad but with the padding placed before in, e.g. lpad("7", 3, "0") gives "007".
	 */
	public static String lpad(String in, int len, String ss) {
		String answer = in;
	    if (in.length() < len) {
	    	answer = "";
	        for (int xx=0; xx<len-in.length(); xx++) {
	          answer += ss;
	        }
	        answer += in;
	    } 
	    return answer;
	}
	
	public static String cpad(String in, int len) {
		return cpad(in, len, " ");
	}
	
	public static String cpad(String in, int len, String ss) {
		String answer = in;
	    if (in.length() < len) {
	      // Both sides get the same count len/2 - in.length()/2, so the result can miss len by
	      // one: centring "abc" in 8 gives 3 + 3 + 3 = 9 characters.
	      int left = len/2 - in.length()/2;
	      int right = left;
	       
	      answer = "";
	      for (int xx=0; xx<left; xx++) answer += ss;
	       
	      answer += in;
	       
	      for (int xx=0; xx<right; xx++) answer += ss;
	    } 
	    return answer;
	}	  
	  
	  
	  /**
	   * Plain split on one char with empty fields kept: "a,,b" gives a, an empty string and b.
	   */
	  public static ArrayList<String> split(String a_string, char a_sep) {
	    return split(a_string, a_sep, false, false, false);
	  }

	  /**
	   * Follows the same steps as the full split below, with both space and tab acting as
	   * separators.
	   */
	  public static ArrayList<String> splitWhitespace(String a_string, boolean a_skipMultipleSep, boolean a_keepSep, boolean a_quoted) {
	      int start = 0;
	      int xx = 0;
	      boolean quoteOn=false;
	      ArrayList<String>  l_list = new ArrayList<String>();

	      // Starts the first field at the first non-blank, so leading blanks produce no empty
	      // field.
	      if (a_skipMultipleSep){
	        quoteOn=false;
	        for (xx=0 ; xx < a_string.length(); xx++){
	          if ('"' == a_string.charAt(xx) && quoteOn && a_quoted) quoteOn = false;
	          else if (' ' != a_string.charAt(xx) && '\t' != a_string.charAt(xx)) { start = xx; break; }
	          else if ('"' == a_string.charAt(xx) && !quoteOn && a_quoted) quoteOn = true; 
	        }
	      }
	   
	      quoteOn=false;
	      for (; xx < a_string.length(); xx++) {
	         if ('"' == a_string.charAt(xx) && quoteOn && a_quoted) quoteOn = false;
	         else if ('"' == a_string.charAt(xx) && !quoteOn && a_quoted) quoteOn = true; 
	     
	         if (!a_quoted) {
	           if (' ' == a_string.charAt(xx) || '\t' == a_string.charAt(xx))  {
	              l_list.add(a_string.substring(start,xx));
	              if (a_keepSep) start = xx;
	              else start = xx+1;
	     
	              if (a_skipMultipleSep) {
	                while (xx < a_string.length() && (' ' == a_string.charAt(xx) || '\t' == a_string.charAt(xx))) {
	                  xx++;
	                  start++;
	                }
	                xx--;
	                if (!a_keepSep) start--;
	              }
	           }
	         } else {
	           if ((' ' == a_string.charAt(xx) || '\t' == a_string.charAt(xx)) && quoteOn == false) {
	             String part = a_string.substring(start,xx);
	             
	             if (a_quoted) { 
	    	     part = part.replace("\"", "");
	             }
	             
	             l_list.add(part);
	             if (a_keepSep) start = xx;
	             else start = xx+1;
	     
	             if (a_skipMultipleSep) {
	               while (xx < a_string.length() && (' ' == a_string.charAt(xx) || '\t' == a_string.charAt(xx))) {
	                 xx++;
	                 start++;
	               }
	               xx--;
	               if (!a_keepSep) start--;
	             }
	           }
	         }
	      }
	      l_list.add(a_string.substring(start));

	      return l_list;
	    }
	  
	  /**
	   * With a_quoted, separators inside double quotes do not split, and quote characters are
	   * removed from each field ended by a separator. a_keepSep starts the next field at the
	   * separator itself instead of after it.
	   */
	  public static ArrayList<String> split(String a_string, char a_sep, boolean a_skipMultipleSep, boolean a_keepSep, boolean a_quoted) {
	    int start = 0;
	    int xx = 0;
	    boolean quoteOn=false;
	    ArrayList<String>  l_list = new ArrayList<String>();

	    if (a_skipMultipleSep){
	      quoteOn=false;
	      for (xx=0 ; xx < a_string.length(); xx++){
	        if ('"' == a_string.charAt(xx) && quoteOn && a_quoted) quoteOn = false;
	        else if (a_sep != a_string.charAt(xx)) { start = xx; break; }
	        else if ('"' == a_string.charAt(xx) && !quoteOn && a_quoted) quoteOn = true; 
	      }
	    }
	 
	    quoteOn=false;
	    for (; xx < a_string.length(); xx++) {
	       if ('"' == a_string.charAt(xx) && quoteOn && a_quoted) quoteOn = false;
	       else if ('"' == a_string.charAt(xx) && !quoteOn && a_quoted) quoteOn = true; 
	   
	       if (!a_quoted) {
	         if (a_sep == a_string.charAt(xx))  {
	            l_list.add(a_string.substring(start,xx));
	            if (a_keepSep) start = xx;
	            else start = xx+1;
	   
	            // Folds a run of separators into one break: for "a,,b" without kept separators,
	            // start reaches 4 and xx 3. Then xx-- and start-- leave xx at 2 and start at 3,
	            // the loop's xx++ lands on b, and the result is a and b.
	            if (a_skipMultipleSep) {
	              while (xx < a_string.length() && a_sep == a_string.charAt(xx)) {
	                xx++;
	                start++;
	              }
	              xx--;
	              if (!a_keepSep) start--;
	            }
	         }
	       } else {
	         if (a_sep == a_string.charAt(xx) && quoteOn == false) {
	           String part = a_string.substring(start,xx);
	           if (a_quoted) { part = part.replace("\"", ""); }
	           l_list.add(part);
	           if (a_keepSep) start = xx;
	           else start = xx+1;
	   
	           if (a_skipMultipleSep) {
	             while (xx < a_string.length() && a_sep == a_string.charAt(xx)) {
	               xx++;
	               start++;
	             }
	             xx--;
	             if (!a_keepSep) start--;
	           }
	         }
	       }
	    }
	    l_list.add(a_string.substring(start));

	    return l_list;
	  }  


	  
	  /**
	   * Puts a_sep after every element, the last included: a and b with ',' give "a,b,", and an
	   * empty list gives "".
	   */
	  public static String combine(ArrayList<String>a_list, char a_sep)  {
	     String l_answer="";
	     Iterator<String> l_parts = a_list.iterator();
	     while (l_parts.hasNext()) {
	       l_answer += l_parts.next()+a_sep;
	     }
	     return l_answer;
	  }  
	  
	  /**
	   * Casts each element to String, so an element of any other type throws ClassCastException.
	   */
	  public static String combine(Object[] a_list, char a_sep)  {
	     String l_answer="";
	     for (int xx=0; xx < a_list.length; xx++) {
	       l_answer += (String)a_list[xx]+a_sep;
	     }
	     return l_answer;
	  }  
	    
	  /**
	   * Cuts a_input into a_size-character chunks, with the last holding the remainder: "abcdefg"
	   * at 3 gives abc, def and g. When the length is an exact multiple the final chunk is empty,
	   * e.g. "abcdef" at 3 gives abc, def and "".
	   */
	  public static String[] split(String a_input, int a_size) {
	    if (a_size > a_input.length()) return new String[] {a_input};
	    int num  = a_input.length()/a_size;
	    String[] l_answer = new String[num+1];
	    for (int xx=0; xx < num+1; xx++) {
	      if (xx*a_size+a_size > a_input.length())
	         l_answer[xx] = a_input.substring(xx*a_size);
	      else
	         l_answer[xx] = a_input.substring(xx*a_size, xx*a_size + a_size);
	      // A chunk ending in a backslash hands it on to the next chunk, keeping it with the
	      // character that follows: ab\cd at 3 becomes ab and \cd.
	      if (xx > 0 && l_answer[xx-1].charAt(l_answer[xx-1].length()-1) == '\\') {
	        l_answer[xx-1] = l_answer[xx-1].substring(0,l_answer[xx-1].length()-1);
	        l_answer[xx] = "\\"+l_answer[xx];
	      }
	    }
	    return l_answer;
	  }
	  
	  /**
	   * Prints column names over dashes, then one line per row, with each cell cut to twice its
	   * column name's length and passed to the coreutil rpad. An SQLException ends the printout
	   * without any message.
	   */
	  public static void printSQLResultSet(ResultSet rs) {
		  try {		  
			  ResultSetMetaData rmd = rs.getMetaData();
			  int numcols = rmd.getColumnCount();
			  String ss1="";
			  String ss2="";
			  for (int xx=1; xx<=numcols; xx++) {
			     String nam = rmd.getColumnName(xx);
			     int length = nam.length()*2;
			     
			     ss1 += com.lorrevex.cloudjdbc.coreutil.StringUtil.rpad(nam, length, " ")+" ";
			     ss2 += com.lorrevex.cloudjdbc.coreutil.StringUtil.rpad("-", length, "-")+" ";
			  }
			  System.out.println(ss1);
			  System.out.println(ss2);
			  while (rs.next()) {
			    for (int xx=1; xx<=numcols; xx++) {
			       String nam = rmd.getColumnName(xx);
			       int length = nam.length()*2;
			       
			       Object val = rs.getObject(xx);
			       String ss = "";
			       
			       // Strings print as they are, Integer and Calendar through toString, and any
			       // other non-null value only as its simple class name, e.g. a BigDecimal prints
			       // BigDecimal.
			       if (val instanceof String) ss = (String) val;
			       else if (val instanceof Integer) ss = val.toString();
			       else if (val instanceof Calendar) ss = val.toString();
			       else if (val != null) ss = val.getClass().getSimpleName();
			       
			       // A null value leaves ss as the empty literal and prints <null>. Longer text is
			       // cut to the column width, e.g. 123456 under column ID (width 4) prints 1234.
			       if (ss == null || ss == "")
			          ss = "<null>";
			       else {
			    	 if (ss.length() > length)
			    	    ss = ss.substring(0,length);
			       }
			       System.out.print(com.lorrevex.cloudjdbc.coreutil.StringUtil.rpad(ss, length, " ")+" ");
			    }
			    System.out.println();
			  }
		  } catch (SQLException e) {}
	  }
	  
}
