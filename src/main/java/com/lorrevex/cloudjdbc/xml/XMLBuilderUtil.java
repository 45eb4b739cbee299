package com.lorrevex.cloudjdbc.xml;

import com.lorrevex.cloudjdbc.exceptions.XMLException;

public class XMLBuilderUtil
{
   /**
    * Same as Configuration.load, for callers that take well-formed text for granted: a text that
    * is not XML raises IllegalArgumentException.
    */
   public static Configuration convertToConfig(String a_xml)
   {
      try
      {
         return Configuration.load(a_xml);
      }
      catch (XMLException e)
      {
         // This is unchecked, so callers need no throws clause. The XMLException stays attached as
         // the cause.
         throw new IllegalArgumentException(e.getMessage(), e);
      }
   }
}
