/*
 * Wraps the JDK basic Base64 encoder and decoder for strings, byte arrays and whole files. String
 * overloads convert with the platform default charset through getBytes and new String, so encoding
 * and decoding must run under the same charset for non-ASCII text to round-trip. decode64(String)
 * screens input with StringUtil.isValid, and isBase64 builds on it by treating the decoder's
 * IllegalArgumentException as not Base64.
 */
package com.fenvenex.utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;


public class Base64Util {

    public static String encode64(String a_input) {
          Base64.Encoder encoder = Base64.getEncoder();
    	  return encoder.encodeToString(a_input.getBytes());
    }
    
    public static byte[] encode64(byte[] a_input) {
        Base64.Encoder encoder = Base64.getEncoder();
    	return encoder.encode(a_input);
    }    

    public static String decode64(String a_input) {
    	// Null or empty input returns null instead of reaching the decoder.
    	if (!StringUtil.isValid(a_input)) return null;
    	
        Base64.Decoder decoder = Base64.getDecoder();
        return new String(decoder.decode(a_input.getBytes()));
     }
    
    public static byte[] decode64(byte[] a_input) {
        Base64.Decoder decoder = Base64.getDecoder();
        return decoder.decode(a_input);
     }    

     /**
      * Null or empty input returns true, because decode64 gives null for it without throwing.
      */
     public static boolean isBase64(String a_input) {
        try {
            decode64(a_input);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
     
     /**
      * Writes the decoded bytes to the input path plus ".enc"; reads one byte at a time through
      * the decoding stream, and closes both streams when done.
      */
     public static File decodeBase64(File inFile) throws IOException {
         Base64.Decoder decoder = Base64.getDecoder();
         FileInputStream fis = new FileInputStream(inFile);
         File outFile = new File(inFile.getAbsoluteFile() + ".enc");
         FileOutputStream fos = new FileOutputStream(outFile);
      
         InputStream is1 = decoder.wrap(fis);
         int _byte;
		
         try {
            while((_byte = is1.read()) != -1)
                fos.write(_byte);
         } finally {
            // Closing the wrapping stream also closes fis underneath it.
            is1.close();
            fos.close();
         }

         return outFile;
      }
     
}
