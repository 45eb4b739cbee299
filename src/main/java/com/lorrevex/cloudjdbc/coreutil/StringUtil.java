package com.lorrevex.cloudjdbc.coreutil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** Utility class to provide simple commonly needed functions like Base64 encode|decode, pad left|right, toInteger,
 *  isValid, XML and JSON translations, compression, etc.
 */
public class StringUtil {
	
    /**
     * These markers delimit pass-through regions for toSafeXML and fromSafeXML. Both sides must
     * use the same text, or encoded regions will not be found.
     */
    public static String SAFEAREA_START = "^hydrastartsafe^";
    public static String SAFEAREA_END = "^hydraendsafe^";
    
    /**
     * Always returns exactly Nlen characters. Input is padded with spaces or cut, and null becomes
     * Nlen spaces.
     */
    public static String fixLength(String a_string, int Nlen) {
    	return rpad(a_string, Nlen, " ");
    }
    
    
	/** Method to encode a string to base64.
	  * @param a_in (Sting): The string to translate.
	  * @return (String) Returns translated String.
	  */
    public static String toBase64(String a_in) {
        return Base64Util.encode64(a_in);
    }
	/** Method to encode a byte[] to base64.
	  * @param a_in (byte[]): The byte array to translate.
	  * @return (byte[]) Returns translated byte array.
	  */    
    public static byte[] toBase64(byte[] a_in) {
        return Base64Util.encode64(a_in);
    }
    
    /** Method to decode a base64 string.
	  * @param a_in (Sting): The string to translate.
	  * @return (String) Returns translated String.
	  */    
    public static String fromBase64(String a_in) {
        return Base64Util.decode64(a_in);
    }
    
    /** Method to decode a base64 byte[].
	  * @param a_in (byte[]): The byte array to translate.
	  * @return (byte[]) Returns translated byte array.
	  */        
    public static byte[] fromBase64(byte[] a_in) {
        return Base64Util.decode64(a_in);
    }
	
    /** This method can be used to strip out, from a string, all the traditionally
		considered non-printable characters.  Remove all non-printable from the string
		and trim off the whitespace.
		*@param text The string that needs to be translated.
		*@return Returns the translated string.
	  */			
	public static String removeNonPrintables(String text) {
                if(text != null) {
			// Tabs and line breaks are control characters, so they are removed rather than turned
			// into spaces: "a\nb" becomes "ab". \p{C} also removes format characters such as
			// zero-width spaces.
			text = text.replaceAll("[\\p{Cntrl}]","");
			text = text.replaceAll("\\p{C}","");
			return(text.trim());
                } else {
			return(text);
                }
	}
        
        
        /** This method percent-encodes spaces and the characters ! ' ( ) ~.
         *@param a_in Input.
         * 
         *@return encoded string.
         */
        public static String encodeURI(String a_in) {
            String encoded = a_in;
            // Only these six characters change. '%' is left alone, so input that is already
            // encoded keeps its escapes.
            encoded = encoded.replaceAll(" ","%20");
            encoded = encoded.replaceAll("!","%21");
            encoded = encoded.replaceAll("'","%27");
            encoded = encoded.replaceAll("[(]","%28");
            encoded = encoded.replaceAll("[)]","%29");
            encoded = encoded.replaceAll("~","%7E");
            return(encoded);
        }
        
        public static String compressString(String a_in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            GZIPOutputStream gzip = null;
            try {
                gzip = new GZIPOutputStream(out);
                // Uses the platform default charset on both sides. A round trip through
                // uncompressString holds only under the same default.
                gzip.write(a_in.getBytes());
                gzip.close();
                return(new String(Base64Util.encode64(out.toByteArray())));
            } catch (IOException e) {
                
            }
            
            // On failure the input is returned as is, so callers cannot tell compressed output
            // from uncompressed.
            return(a_in);
        }
        
        public static String uncompressString(String a_in) {
            
            byte[] bytes = Base64Util.decode64(a_in.getBytes());
            ByteArrayInputStream in = new ByteArrayInputStream(bytes);
            
            GZIPInputStream gzip = null;
            try {
                // Non-gzip data makes this constructor throw ZipException or EOFException. Both
                // are IOExceptions, so such input comes back unchanged.
                gzip = new GZIPInputStream(in);
                byte[] unzipped = FileUtil.getBytesFromInputStream(gzip);
                return(new String(unzipped));
            } catch (IOException e) {
                
            }
            
            return(a_in);
        }
        
	/** Method to pad input string with repeated a_fillChar on the right to make it Nlen characters long.
	  * @param a_string (String): String to pad.
	  * @param Nlen (int): The length the string gets padded to.
	  * @param a_fillChar (String): The character that gets repeated as padding.
	  * @return (String) Returns padded String.
	  */
    public static String rpad(String a_string, int Nlen, String a_fillChar) {
		String l_out = a_string;
        String l_in="";
        // Null is treated as "".
        if(a_string!=null) {
            l_in = a_string;
        }

        int length = l_in.length();

		// A negative Nlen always takes this branch, and substring throws
		// StringIndexOutOfBoundsException.
		if ( length > Nlen )
			l_out = l_in.substring(0,Nlen);
		else
		{
			l_out = new String(l_in);

			int spaceS = Nlen - length;

			while(spaceS>0)
			{
				// a_fillChar is repeated once per missing position. A multi-character fill
				// overshoots: rpad("ab", 4, "xy") gives "abxyxy".
				l_out = l_out + a_fillChar;
				--spaceS;
			}
		}

        return( l_out );
	}
    /** Method to pad input string with repeated a_fillChar on the left to make it Nlen characters long.
	  * @param a_string (String): String to pad.
	  * @param Nlen (int): The length the string gets padded to.
	  * @param a_fillChar (String): The character that gets repeated as padding.
	  * @return (String) Returns padded String.
	  */
	public static String lpad(String a_string, int Nlen, String a_fillChar)
	{
		String l_out = "";
        String l_in = "";
        if(a_string != null) {
            l_in = a_string;
        }

        int length = l_in.length();

        // Truncation keeps the leftmost characters, so lpad("12345", 3, "0") gives "123", not
        // "345". lpad(7, 3, "0") gives "007".
        if ( length > Nlen )
            l_out = l_in.substring(0,Nlen);
		else {
			int spaceS = Nlen - length;
			while(spaceS>0)
			{
				l_out = l_out + a_fillChar;
				spaceS--;
			}
            l_out = l_out + l_in;
		}

        return(l_out);
	}
    /** Method to pad input string with repeated a_fillChar on the right and left to make it Nlen characters long.
	  * @param a_string (String): String to pad.
	  * @param Nlen (int): The length the string gets padded to.
	  * @param a_fillChar (String): The character that gets repeated as padding.
	  * @return (String) Returns padded String.
	  */
    public static String cpad(String a_string, int Nlen, String a_fillChar) {
		String l_out = "";
        String l_in = "";
        if(a_string != null) {
            l_in = a_string;
        }

        int length = l_in.length();

        if ( length > Nlen )
            l_out = l_in.substring(0,Nlen);
		else {
			int spaceS = Nlen - length;
            // An odd remainder puts the extra fill on the right: cpad("ab", 5, "*") gives "*ab**".
            int left = spaceS/2;
            int right = spaceS-left;
			while(left>0)
			{
				l_out = l_out + a_fillChar;
				left--;
			}
            l_out = l_out + l_in;
            while(right>0)
			{
				l_out = l_out + a_fillChar;
				right--;
			}            
		}

        return(l_out);
	}
    
    
    /** Method to pad input number with repeated a_fillChar on the right to make it Nlen characters long.
	  * @param a_in (Long): Number to pad.
	  * @param Nlen (int): The length the string gets padded to.
	  * @param a_fillChar (String): The character that gets repeated as padding.
	  * @return (String) Returns padded String.
	  */    
    public static String rpad(Long a_in, int Nlen, String a_fillChar) {
        // Unboxing a null Long throws NullPointerException.
        return(rpad(Long.toString(a_in),Nlen,a_fillChar));
    }
    
    /** Method to pad input number with repeated a_fillChar on the Left to make it Nlen characters long.
	  * @param a_in (Long): Number to pad.
	  * @param Nlen (int): The length the string gets padded to.
	  * @param a_fillChar (String): The character that gets repeated as padding.
	  * @return (String) Returns padded String.
	  */      
    public static String lpad(Long a_in, int Nlen, String a_fillChar) {
        return(lpad(Long.toString(a_in),Nlen,a_fillChar));
    }
    
    /** Method to pad input number with repeated a_fillChar on the Right and Left to make it Nlen characters long.
	  * @param a_in (Long): Number to pad.
	  * @param Nlen (int): The length the string gets padded to.
	  * @param a_fillChar (String): The character that gets repeated as padding.
	  * @return (String) Returns padded String.
	  */    
    public static String cpad(Long a_in, int Nlen, String a_fillChar) {
        return(cpad(Long.toString(a_in),Nlen,a_fillChar));
    }
    
    /** Method to pad input number with repeated a_fillChar on the right to make it Nlen characters long.
	  * @param a_in (int): Number to pad.
	  * @param Nlen (int): The length the string gets padded to.
	  * @param a_fillChar (String): The character that gets repeated as padding.
	  * @return (String) Returns padded String.
	  */       
    public static String rpad(int a_in, int Nlen, String a_fillChar) {
        return(rpad(Integer.toString(a_in),Nlen,a_fillChar));
    }
    /** Method to pad input number with repeated a_fillChar on the Left to make it Nlen characters long.
	  * @param a_in (int): Number to pad.
	  * @param Nlen (int): The length the string gets padded to.
	  * @param a_fillChar (String): The character that gets repeated as padding.
	  * @return (String) Returns padded String.
	  */    
    public static String lpad(int a_in, int Nlen, String a_fillChar) {
        return(lpad(Integer.toString(a_in),Nlen,a_fillChar));
    }
    
    /** Method to pad input number with repeated a_fillChar on the Right and Left to make it Nlen characters long.
	  * @param a_in (int): Number to pad.
	  * @param Nlen (int): The length the string gets padded to.
	  * @param a_fillChar (String): The character that gets repeated as padding.
	  * @return (String) Returns padded String.
	  */    
    public static String cpad(int a_in, int Nlen, String a_fillChar) {
        return(cpad(Integer.toString(a_in),Nlen,a_fillChar));
    }
    
    public static String removeBreaks(String a_in) {
        // Removes \n and \r\n. A lone \r is kept.
        return(a_in.replaceAll("\\r?\\n", ""));
    }
    
     /**
      * Every chunk, including the first, is preceded by "\n". An exact multiple adds an empty last
      * line: ("abcdef", 3) gives "\nabc\ndef\n". A line size of 0 throws ArithmeticException.
      */
     public static String addBreaks(String a_in, int a_lineSize) {
        String l_answer = "";
        int xx = a_in.length()/a_lineSize;
        for(int yy=0;yy<=xx;yy++) {
            int stop = yy*a_lineSize+a_lineSize;
            String l_intern = "";
            if(stop > a_in.length()) {
                l_intern = a_in.substring(yy*a_lineSize);
            } else {
                l_intern = a_in.substring(yy*a_lineSize,yy*a_lineSize+a_lineSize);
            }
            l_answer += "\n" + l_intern;
        }
        return(l_answer);
    }
     
     public static String addCommentBreaks(String a_in, int a_lineSize) {
         return(addCommentBreaks(a_in,a_lineSize,0));
     }
     
     public static String addCommentBreaks(String a_in, int a_lineSize, int a_indent) {
        String l_answer = "";
        int xx = a_in.length()/a_lineSize;
        for(int yy=0;yy<=xx;yy++) {
            int stop = yy*a_lineSize+a_lineSize;
            String l_intern = "";
            if(stop > a_in.length()) {
                l_intern = a_in.substring(yy*a_lineSize);
            } else {
                l_intern = a_in.substring(yy*a_lineSize,yy*a_lineSize+a_lineSize);
            }
            // With a_indent 0, rpad cuts " " down to "", so no indent is added. Otherwise the line
            // starts with a_indent spaces, then " * ".
            l_answer += "\n" + rpad(" ", a_indent, " ") + " * " + l_intern;
        }
        return(l_answer);
    }

	/** Method to check input string for content to see if it is valid.
	  * @param a_in (String): String to check.
	  * @return (boolean) Returns true if a_in is not null, not empty and not equal to keyword 'null'.
	  */    
    public static boolean isValid(String a_in) {
        // "NULL" and "Null" also count as invalid, but whitespace-only strings count as valid.
        if(a_in!=null && !a_in.equalsIgnoreCase("") && !a_in.equalsIgnoreCase("null") && a_in.length() > 0) {
            return(true);
        } 
            return(false);
    }

	/** Method to translate input string to integer.  -1 is default returned if original string is not convertable.
	  * @param a_in (String): String to translate
	  * @return (int) translated String.
	  */
    public static int toInteger(String a_in) {
    	return(toInteger(a_in, -1));
    }    
	
    
	/** Method to translate input string to integer.
	  * @param a_in (String): String to translate
	  * @param whenInvalid (int): The integer to return if original string is not convertable.
	  * @return (int) translated String.
	  */    
    public static int toInteger(String a_in, int whenInvalid) {
        try {
            // No trimming is done, so " 5" fails. Null and overflow also fail. A parsed -1 cannot
            // be told apart from the default.
            return(Integer.parseInt(a_in));
        } catch(Exception e) {
            
        }
        return(whenInvalid);
    }
	/** Method to translate input string to long.  -1 is default returned if original string is not convertable.
	  * @param a_in (String): String to translate
	  * @return (long) translated String.
	  */    
    public static long toLong(String a_in) {
    	return(toLong(a_in,-1));
    }
    
    
	/** Method to translate input string to long.
	  * @param a_in (String): String to translate
	  * @param whenInvalid (long): The long to return if original string is not convertable.
	  * @return (long) translated String.
	  */     
    public static long toLong(String a_in, long whenInvalid) {
        try {
            return(Long.parseLong(a_in));
        } catch(Exception e) {
            
        }
        return(whenInvalid);
    }
    
	/** This method is used to translate a string to a 'safe' version of xml.  Notice it doesn't parse
	    the full xml out.  It doesn't check for open tags, close tags, cheack tags, character sets, etc.
		If something comes in like: '^hydrastartsafe^Safe Stuff here^hydraendsafe^' we want to let that 
		part left alone.  It is only the stuff outside the safe markers that gets translated.  This logic 
		is implemented by simply searching for start safe and actually finding it, then finding end safe, 
		if end safe not found, then assume end of string is end safe.  Then, at this point, the space left
		of start safe is translated.  Then it simply repeats for the space to the 
		right of end safe.  This makes it possible to wrap xml that you are creating with 'start safe end safe' 
		markers so it is left untouched.
		*@param a_in The string that needs to be translated.
		*@return Returns the translated string.
	  */	
    public static String toSafeXML(String a_in) {
		String l_new = "";
		if(a_in!=null) {
			// Only the first safe area is handled here, and the remainder is processed
			// recursively. The markers themselves are kept in the output. Null input gives ""
			// rather than null.
			int l_startSafe = a_in.indexOf(SAFEAREA_START);
			int l_endSafe = a_in.indexOf(SAFEAREA_END);
			if(l_startSafe>=0) {
				if(l_endSafe >= 0) {
					l_endSafe+=SAFEAREA_END.length();
				} else {
					// An unmatched start marker protects everything to the end of the string.
					l_endSafe = a_in.length();
				}
				String s_front = a_in.substring(0,l_startSafe);
				String s_safe = a_in.substring(l_startSafe,l_endSafe);
				String s_back = a_in.substring(l_endSafe);
				l_new = tsxml(s_front);
				l_new += s_safe + toSafeXML(s_back);
			} else {
				l_new = tsxml(a_in);
			}
		}
		return(l_new);		
    }
	
	/** This method is used internally to translate open characters to hydra coding.
	  */
    private static String tsxml(String a_in)
    {
        String l_new = a_in;
        /************************************************
        prefixes: Use __ to indicate hydra encoding.
			__pipe__ = the text 124 (character code of pipe '|')
        *************************************************/
        l_new = l_new.replaceAll("&","__amp__");
        l_new = l_new.replaceAll(">","__gt__");
        l_new = l_new.replaceAll("<","__lt__");
        l_new = l_new.replaceAll("%","__perc__");
        l_new = l_new.replaceAll("\n","__newline__");
        // Any run of the digits 124 is replaced, not a pipe character: "x=1240" becomes
        // "x=__pipe__0".
        l_new = l_new.replaceAll("124","__pipe__");
        l_new = l_new.replaceAll("\"","__quot__");
        l_new = l_new.replaceAll("'","__apos__");

        return(l_new);
    }

	
	/** This method is used internally to translate open character hydra coding back to original.
	  */    
    private static String fsxml(String a_in)
    {

        String l_new = a_in;
        /*******************************************
        quotes, including the __qt__ and __sq__ forms.
        *******************************************/
        l_new = l_new.replaceAll("__quot__","\"");
        l_new = l_new.replaceAll("__apos__","'");

        // These two forms are decoded as well, though neither encoder here produces them. Input
        // that already contained any __name__ token decodes to the character, not back to the
        // token.
        l_new = l_new.replaceAll("__qt__","\"");
        l_new = l_new.replaceAll("__sq__","'");
        /*******************************************
        prefixes: Use __ to indicate hydra encoding.
			__pipe__ = the text 124 (character code of pipe '|')
        *******************************************/
        l_new = l_new.replaceAll("__gt__",">");
        l_new = l_new.replaceAll("__lt__","<");

        l_new = l_new.replaceAll("__perc__","%");
        l_new = l_new.replaceAll("__newline__","\n");
        l_new = l_new.replaceAll("__pipe__","124");
        l_new = l_new.replaceAll("__amp__","&");
        
        return(l_new);
    }
    
	/** This method is undoes what the toSafeXML method does.
	  */           
    public static String fromSafeXML(String a_in)
    {
        
		String l_new = "";
		if(a_in != null) {
			int l_startSafe = a_in.indexOf(SAFEAREA_START);
			int l_endSafe = a_in.indexOf(SAFEAREA_END);
			if(l_startSafe >= 0) {
				if(l_endSafe >=0) {
					l_endSafe += SAFEAREA_END.length();
				} else {
					l_endSafe = a_in.length();
				}
				String s_front = a_in.substring(0,l_startSafe);
				String s_safe = a_in.substring(l_startSafe,l_endSafe);
				String s_back = a_in.substring(l_endSafe);
				l_new = fsxml(s_front);
				l_new += s_safe + fromSafeXML(s_back);
			} else {
				l_new = fsxml(a_in);
			}
		}
		return(l_new);		
    }
    
	/** This method is used to translate xml characters to avoid cdata tags and be completely safe with JSON parsing.
	  */     
    public static String toSafeJson(String a_in)
    {
		// Null, "" and "null" are returned unchanged, unlike toSafeXML, which turns null into "".
		if(!isValid(a_in)) {
			return(a_in);
		}
		String l_new = a_in;
    
                /*******************************************************************
                        prefixes: Use __ to indicate hydra encoding.
                *******************************************************************/
                l_new = l_new.replaceAll("&","__amp__");
                // Only five characters are encoded. '%', newlines and 124 pass through, and
                // fromSafeXML can decode this output too.
                l_new = l_new.replaceAll(">","__gt__");
                l_new = l_new.replaceAll("<","__lt__");
                l_new = l_new.replaceAll("\"","__quot__");
                l_new = l_new.replaceAll("'","__apos__");
                return(l_new);
    }

	/** This method undoes what the toSafeJson method does.
	  */    
    public static String fromSafeJson(String a_in)
    {
		if(!isValid(a_in)) {
			return(a_in);
		}
		String l_new = a_in;
                /*******************************************************************
                        prefixes: Use __ to indicate hydra encoding.
                *******************************************************************/
                l_new = l_new.replaceAll("__amp__","&");
                l_new = l_new.replaceAll("__gt__",">");
                l_new = l_new.replaceAll("__lt__","<");
                l_new = l_new.replaceAll("__quot__","\"");
                l_new = l_new.replaceAll("__apos__","'");
                return(l_new);
    }

	public static ArrayList<String> getParams(String a_in, char a_id) {
		final String[] REMOVABLES={"\\)","\\(","'"};
		ArrayList<String> l_answer = new ArrayList<String>();
		// Splits on single spaces, so double spaces give empty tokens, which are skipped.
		ArrayList<String> split = StringSplitter.split(a_in,' ');
		for(String ss : split) {
			if(ss.startsWith(Character.toString(a_id))) {
				// a_id goes to replaceAll as a regex, so it must not be a metacharacter such as
				// '.', '$' or '?'. Example with ':': "a = :id and (b=:x)" gives [id, b=x].
				l_answer.add(ss.replaceAll(Character.toString(a_id),"").replaceAll(String.join("|",REMOVABLES),""));
			} else if(ss.indexOf(a_id) >= 0) {
				String lss = ss;
				for(String ender : REMOVABLES) {
					lss = lss.replaceAll(ender,"");
				}
				l_answer.add(lss.replaceAll(Character.toString(a_id),""));
			}
			
		}
		return(l_answer);
	
	}
        
        /** This method goes over an sql resultset printing the objects to the screen.
         * 
         * @param rs The result set to print.
         */
        public static void printSQLResultSet(ResultSet rs) {
            try {
                ResultSetMetaData rmd = rs.getMetaData();
                int numcols = rmd.getColumnCount();
                String header = "";
                String underline = "";
                String nam;
                int length;
                for(int xx=1;xx<=numcols;xx++) {
                    nam=rmd.getColumnName(xx);
                    // Each column is twice as wide as its name. Longer values are cut to fit.
                    length=nam.length()*2;
                    header += rpad(nam,length," ") + " ";
                    underline += rpad("-",length,"-") + " ";
                }
                System.out.println(header);
                System.out.println(underline);
                
                // Consumes the result set to its end.
                while(rs.next()) {
                    for(int xx=1;xx<=numcols;xx++) {
                        nam=rmd.getColumnName(xx);
                        length=nam.length()*2;
                        Object val = rs.getObject(xx);
                        String ss = "";
                        if(val instanceof String) {
                            ss = (String)val;
                        } else if(val instanceof Integer) {
                            ss = val.toString();
                        } else if(val instanceof Calendar) {
                            ss = val.toString();
                        } else if(val != null) {
                            // Types other than String, Integer and Calendar print their class
                            // name, not their value.
                            ss = val.getClass().getSimpleName();
                        }
                        if(ss==null || ss=="") {
                            ss="<null>";
                        } else {
                            if(ss.length()>length) {
                                ss=ss.substring(0,length);
                            }
                        }
                        System.out.print(rpad(ss,length," ") + " ");
                    }
                    System.out.println();
                }
                
            } catch(SQLException e) {
                
            }
            
        }
	 public static void main(String[] args) {
                // Manual round-trip check: the compressed Base64 text, then the original string
                // again.
                String ll =  compressString("The quick brown      fox went over\nthe hill");
                System.out.println(ll);
                String oo = uncompressString(ll);
                System.out.println(oo);
	 }
	
}
