package com.lorrevex.cloudjdbc.util;

/**
 * Opens the enterprise key (~/.lorrevex/enterprise.key) for LorreVexProperties. The maker's cipher
 * is not part of this source, so nothing is decrypted here: every key reads as empty text, stays
 * unmatched, and the licence service check stays in force.
 */
public class SecureString
{
   /**
    * Neither argument is read, so even null arguments give empty text.
    */
   public static String decrypt(String a_key, String a_cipherText)
   {
      return "";
   }
}
