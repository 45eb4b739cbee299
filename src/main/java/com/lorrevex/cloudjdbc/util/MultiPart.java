package com.lorrevex.cloudjdbc.util;

import java.io.ByteArrayOutputStream;

/**
 * One part of a multipart (MIME) answer: its headers and the bytes of its body.
 */
public class MultiPart
{
   private String                contentId;
   private String                contentType;
   private String                encoding;
   /**
    * Starts empty; getContents hands back a new copy of the bytes on each call.
    */
   private ByteArrayOutputStream contents = new ByteArrayOutputStream();

   public String getContentId()
   {
      return contentId;
   }

   public void setContentId(String contentId)
   {
      this.contentId = contentId;
   }

   public String getContentType()
   {
      return contentType;
   }

   public void setContentType(String contentType)
   {
      this.contentType = contentType;
   }

   public String getEncoding()
   {
      return encoding;
   }

   public void setEncoding(String encoding)
   {
      this.encoding = encoding;
   }

   /**
    * The subtype of the content type without its parameters, e.g. "pdf" for "application/pdf";
    * null when no type is set.
    */
   public String getDataType()
   {
      if (contentType == null)
         return null;
      // "application/pdf; charset=UTF-8" becomes "application/pdf" and then "pdf". With no '/',
      // indexOf gives -1, so the whole type is returned: "error" stays "error".
      String l_type = contentType.split(";")[0].trim();
      return l_type.substring(l_type.indexOf('/') + 1);
   }

   public void setContents(byte[] a_bytes)
   {
      // Replaces the body; addContent appends instead.
      contents.reset();
      contents.writeBytes(a_bytes);
   }

   public void addContent(byte[] a_bytes)
   {
      // Parser lines arrive with their CR and LF, so the body keeps the original line ends.
      contents.writeBytes(a_bytes);
   }

   public byte[] getContents()
   {
      return contents.toByteArray();
   }
}
