/*
 * Splits a response, given as bytes or read from a file, into MultiPart objects, or turns it into
 * a Configuration when it is XML. parse picks the route from the leading text. An envelope or an
 * XML declaration goes to XMLBuilderUtil. Empty or "Error:"-prefixed input becomes a single part
 * with id and type "error". Anything else is scanned line by line, with the first boundary line as
 * separator. getLineFromBuffer and the scan share the cursor m_lastPos, and getPart, getParts and
 * toString report on what parse built.
 */
package com.lorrevex.cloudjdbc.util;

import com.lorrevex.cloudjdbc.coreutil.FileUtil;
import com.lorrevex.cloudjdbc.xml.Configuration;
import com.lorrevex.cloudjdbc.xml.XMLBuilderUtil;

import java.util.ArrayList;

public class MultiPartParser
{
   /**
    * Start of the next unread line in the buffer, or -1 once it is used up. It starts at 0, and
    * parse reads from it without setting it back.
    */
   private int m_lastPos = 0;
   private ArrayList<MultiPart> m_parts;
   /**
    * Set by parse when the input takes one of the XML routes.
    */
   private Configuration        m_responseConf = null;

   public MultiPartParser()
   {
   }

   // returns the bytes up to and including the next CR (and a following LF), -1 in m_lastPos when exhausted
   private byte[] getLineFromBuffer(byte[] a_buffer, int startPos)
   {
      // Past the end, it sets the cursor to -1 and returns a one-byte array holding 0 rather than
      // an empty array.
      if (startPos >= a_buffer.length)
      {
         m_lastPos = -1;
         byte[] l_empty = new byte[1];
         l_empty[0] = 0;
         return l_empty;
      }
      int xx = startPos;
      // xx is incremented after each test, so on a CR it already points one past it. For bytes a,
      // b, 13, 10, c read from 0, the loop stops with xx=3, the LF check moves xx to 4, and the
      // line is the four bytes up to and including the LF. With no CR, the rest of the buffer is
      // returned.
      while (a_buffer[xx++] != 13)
         if (xx >= a_buffer.length)
            break;
      if (xx < a_buffer.length && a_buffer[xx] == 10)
         xx++;
      byte[] l_response = new byte[xx - startPos];
      for (int nn = startPos; nn < xx; nn++)
         l_response[nn - startPos] = a_buffer[nn];
      // m_lastPos is the start of the next line.
      m_lastPos = xx;
      return l_response;
   }

   @Override
   public String toString()
   {
      // dump what is contained
      String l_answer;
      // With no parts but a parsed XML response, the response is printed as formatted XML with 4
      // passed as the indent. Otherwise there is one line per part: id, type, encoding and data
      // type.
      if (m_parts == null)
      {
         if (m_responseConf != null)
         {
            l_answer = m_responseConf.getXML().getFormattedString(4);
         }
         else
         {
            l_answer = "MultiPart Report\n";
            for (MultiPart pp : m_parts)
            {
               l_answer = l_answer + pp.getContentId() + " | " + pp.getContentType() + " | " + pp.getEncoding() + " | " + pp.getDataType() + "\n";
            }
         }
      }
      else
      {
         l_answer = "MultiPart Report\n";
         for (MultiPart pp : m_parts)
         {
            l_answer = l_answer + pp.getContentId() + " | " + pp.getContentType() + " | " + pp.getEncoding() + " | " + pp.getDataType() + "\n";
         }
      }
      return l_answer;
   }

   public Configuration getResponseConfig()
   {
      return m_responseConf;
   }

   /**
    * Returns the first part whose Content-ID equals the argument ignoring case, or null. The id is
    * stored exactly as it follows "Content-ID: ", so angle brackets in the header must be part of
    * the argument.
    */
   public MultiPart getPart(String a_contentId)
   {
      for (MultiPart pp : m_parts)
      {
         if (pp.getContentId().equalsIgnoreCase(a_contentId))
            return pp;
      }
      return null;
   }

   public ArrayList<MultiPart> getParts()
   {
      return m_parts;
   }

   /**
    * Reads the whole file into memory and then delegates. Any failure, a missing file included, is
    * printed to stderr and swallowed, leaving an empty part list.
    */
   public void parse(String a_file)
   {
      m_parts = new ArrayList<MultiPart>();
      byte[] l_buffer;
      try
      {
         l_buffer = FileUtil.fileToBytes(a_file);
         parse(l_buffer);
      }
      catch (Exception E)
      {
         System.err.println(E.getMessage());
         E.printStackTrace();
      }
   }

   public void parse(byte[] a_bytes)
   {
      byte[] l_line;
      System.out.println("Parsing array of [" + a_bytes.length + "] bytes");
      // The bytes are decoded with the platform default charset for each prefix test. Because the
      // envelope test runs first, it wins over the declaration test.
      if (new String(a_bytes).startsWith("<env:Envelope"))
      {
         m_responseConf = XMLBuilderUtil.convertToConfig(new String(a_bytes));
      }
      else
         if (new String(a_bytes).startsWith("<?xml"))
         {
            String l_str = new String(a_bytes);
            // Cuts everything up to the first '>' and renames return tags to value before
            // conversion. For example, <?xml ...?><return>5</return> becomes <value>5</value>.
            l_str = l_str.substring(l_str.indexOf('>') + 1);
            l_str = l_str.replaceAll("<return>", "<value>");
            l_str = l_str.replaceAll("</return>", "</value>");
            m_responseConf = XMLBuilderUtil.convertToConfig(l_str);
         }
         else
         {
            m_parts = new ArrayList<MultiPart>();
            if (a_bytes.length == 0 || new String(a_bytes).startsWith("Error:"))
            {
               MultiPart l_part = new MultiPart();
               l_part.setContentId("error");
               l_part.setContentType("error");
               l_part.setEncoding("text");
               l_part.setContents(a_bytes);
               m_parts.add(l_part);
            }
            else
            {
               try
               {
                  // Lines before the first boundary are skipped. The boundary text, stripped of CR
                  // and LF, is then used to recognise every later separator, including a closing
                  // one that begins with it.
                  l_line = getLineFromBuffer(a_bytes, m_lastPos);
                  String l_header = new String(l_line).replace("\n", "").replace("\r", "");
                  while (l_header.startsWith("------=_Part_") == false)
                  {
                     l_line = getLineFromBuffer(a_bytes, m_lastPos);
                     l_header = new String(l_line).replace("\n", "").replace("\r", "");
                  }
                  MultiPart l_part = new MultiPart();
                  boolean l_contentCapture = false;
                  // In each part, header lines set type, encoding and id. The first other line,
                  // usually the blank separator, turns on content capture but is not itself
                  // stored. After that each raw line, CR and LF kept, is appended until the next
                  // boundary line adds the part and starts a new one.
                  while (m_lastPos != -1)
                  {
                     l_line = getLineFromBuffer(a_bytes, m_lastPos);
                     // Once the cursor is -1 the loop ends without using the placeholder line.
                     if (m_lastPos < 0) // no more
                        continue;
                     String l_str = new String(l_line).trim();
                     if (l_str.startsWith(l_header))
                     {
                        m_parts.add(l_part);
                        l_part = new MultiPart();
                        l_contentCapture = false;
                        continue;
                     }
                     if (l_contentCapture)
                     {
                        l_part.addContent(l_line);
                        continue;
                     }
                     if (l_str.startsWith("Content-Type: "))
                     {
                        l_part.setContentType(l_str.substring("Content-Type: ".length()));
                        continue;
                     }
                     if (l_str.startsWith("Content-Transfer-Encoding: "))
                     {
                        l_part.setEncoding(l_str.substring("Content-Transfer-Encoding: ".length()));
                        continue;
                     }
                     if (l_str.startsWith("Content-ID: "))
                     {
                        l_part.setContentId(l_str.substring("Content-ID: ".length()));
                        continue;
                     }
                     l_contentCapture = true;
                  }
               }
               catch (Exception E)
               {
                  System.err.println(E.getMessage());
                  E.printStackTrace();
               }
            }
         }
   }

   /**
    * Sample run: parses a file, prints the part report, prints one part as text and writes another
    * part's bytes to two files.
    */
   public static void main(String[] args)
   {
      MultiPartParser l_parser = new MultiPartParser();
      l_parser.parse("/Users/demo/Downloads/rrr/samplepart");
      System.out.println(l_parser);
      MultiPart l_part = l_parser.getPart("<a5714487-56a8-4eb6-8a6b-650542e8fab9>");
      System.out.println(new String(l_part.getContents()));
      l_part = l_parser.getPart("<0cb84c89-e50e-4e6f-aeaf-8446e38a06f1>");
      try
      {
         FileUtil.writeBytesToFile("/Users/demo/Downloads/rrr/one.pdf", l_part.getContents());
         FileUtil.writeBytesToFile("/Users/demo/Downloads/rrr/one.docx", l_part.getContents());
      }
      catch (Exception E)
      {
         System.err.println(E.getMessage());
         E.printStackTrace();
      }
   }
}
