package com.lorrevex.cloudjdbc.coreutil;

import java.util.ArrayList;
import java.util.Iterator;

/** This class is a replacement for java.utils.StringTokenizer.
 */
public class StringSplitter {
    
	/** Method to split input string into list based on delimiter character.
	  * @param a_string (String): String to split.
	  * @param a_sep (char): Separator/delimiter character.
	  * @return (ArrayList) Returns the list.
	  */
    static public ArrayList<String> split(String a_string, char a_sep) {
        // Consecutive separators yield empty strings, e.g. "ALPHA|B|||OMEGA" gives [ALPHA, B, "",
        // "", OMEGA]. Empty input gives [""], and a trailing separator gives a trailing "".
        return( split(a_string, a_sep, false, false) );
    }
	/** Method to split input string into list based on delimiter character with method to ignore multiple delimiters
	    and option to keep the separator character in the result strings.
	  * @param a_string (String): String to split.
	  * @param a_sep (char): Separator/delimiter character.
	  * @param a_skipMultipleSep (boolean): Indicates if multiple consecutive delimiters should be treated as one instead of giving empty strings in the list.
	  * @param a_keepSep (boolean): Indicates if original delimiter should be kept with token string or not.
	  * @return (ArrayList) Returns the list.
	  */
    static public ArrayList<String> split(String a_string, char a_sep, boolean a_skipMultipleSep, boolean a_keepSep) {
        int start=0;
        int xx = 0;
        ArrayList<String> l_list = new ArrayList<String>();
        // Leading separators are dropped before the first token, even when a_keepSep is true.
        if(a_skipMultipleSep) { /* skip any false starts */
            for(;xx<a_string.length();xx++) {
                if(a_sep != a_string.charAt(xx)) {
                    start = xx;
                    break;
                }
            }
        }
        for(;xx<a_string.length();xx++) {
            if(a_sep==a_string.charAt(xx)) {
                l_list.add(a_string.substring(start,xx));
                if(a_keepSep) {
                    start = xx;
                } else {
                    start = xx + 1;
                }
                if(a_skipMultipleSep) {
                    // Moves xx and start together to one past the run of separators. For "KEY
                    // FLEX" with keepSep false, start becomes 7 before the loop and 10 after it.
                    while(xx < a_string.length() && a_sep == a_string.charAt(xx)) {
                        xx++;
                        start++;
                    }                    
                    // Steps back because the outer loop adds one again. start also drops by one:
                    // in non-keep mode it was already xx+1 before the run, so 10 becomes 9, which
                    // is 'F'; in keep mode it lands on the run's last separator, which is kept.
                    xx--;
                    start--;
                }
            }
        }
        // The tail is always added, so the list is never empty. Trailing separators still leave
        // one "" at the end.
        l_list.add(a_string.substring(start));
        return(l_list);
    }
    /** Method to combine a list of strings into one string where each string is separated by delimiter character.
	  * @param a_list (ArrayList): List of strings to loop through and combine.
	  * @param a_sep (char): Separator/delimiter character.
	  * @return (String) Returns combined string.
	  */
    static public String combine(ArrayList<String> a_list, char a_sep) {
        // The separator follows every element, including the last: [a, b] with ',' gives "a,b,".
        // An empty list gives "".
        String l_answer = "";
        Iterator<String> l_parts = a_list.iterator();
        for(;l_parts.hasNext();) {
            l_answer += l_parts.next() + a_sep;
        }
        return(l_answer);
    }
    
    /** Method to combine a list of strings into one string where each string is separated by delimiter character.
	  * @param a_list (Object[]): Array of strings to loop through and combine.
	  * @param a_sep (char): Separator/delimiter character.
	  * @return (String) Returns combined string.
	  */
    static public String combine(Object[] a_list, char a_sep) {
        String l_answer = "";
        for(int xx=0; xx<a_list.length;xx++) {
            // Elements that are not Strings throw ClassCastException.
            l_answer += (String)a_list[xx] + a_sep;
        }
        return(l_answer);
    }
    
    /** Method to divide a string into many string based on fixed length.
	  * @param a_input (String): String to divide.
	  * @param a_size (int): How big each substring should be.
	  * @return (String[]) Returns array of smaller strings.
	  */
    static public String[] split(String a_input, int a_size) {
        
        
        // A size of 0 reaches the division below and throws ArithmeticException.
        if(a_size > a_input.length()) {
            
            return(new String[]{a_input});
        }
        
        int num = a_input.length()/a_size;
        // One slot more than the whole chunks. When the length is an exact multiple, the last
        // entry is "": 22 chars at size 11 give three entries.
        String[] l_answer = new String[num+1];
        for(int xx=0;xx<(num+1);xx++) {
            if(xx*a_size+a_size>a_input.length()) {
                l_answer[xx] = a_input.substring(xx*a_size);
            } else {
                l_answer[xx] = a_input.substring(xx*a_size,xx*a_size+a_size);
            }
            // keep an escape backslash together with the character it escapes
            if(xx>0) {
                // Chunks can end up one shorter or one longer than a_size. A trailing backslash
                // moves to the front of the next chunk, so a chunk never ends with a lone escape.
                if(l_answer[xx-1].charAt(l_answer[xx-1].length()-1) == '\\') {
                    l_answer[xx-1] = l_answer[xx-1].substring(0,l_answer[xx-1].length()-1);
                    l_answer[xx] = "\\" + l_answer[xx];
                }
            }
            
        }
        
        return(l_answer);
    }
		
		
    
    /** This is the test main that gets called if you run this program as a test.
	  */
    public static void main(String[] args) {
        ArrayList<String> l_s = split("ALPHA|B|||OMEGA",'|');
        for(int xx=0;xx<l_s.size();xx++) {
            System.out.println(xx + " " + l_s.get(xx));
        }
        l_s = split("%%%ALPHA%s%%%OMEGA",'%',true,true);
        for(int xx=0;xx<l_s.size();xx++) {
            System.out.println(xx + " " + l_s.get(xx));
        }
        l_s = split("   KEY   FLEX_VALUE_SET_NAME            VARCHAR2(60)",' ',true,false);
        for(int xx=0;xx<l_s.size();xx++) {
            System.out.println(xx + " " + l_s.get(xx));
        }
        
        String l_sample = "a123456789\\\"b123456789\\nc1234567890d1234567890e1234567890f123456789\\ng1234567890h1234567890i";
        String[] lp = split(l_sample, 11);
        for(String ss : lp) {
            System.out.println(ss);
        }
        
    }    
}
