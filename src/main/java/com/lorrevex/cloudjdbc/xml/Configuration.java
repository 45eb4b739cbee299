package com.lorrevex.cloudjdbc.xml;

import com.lorrevex.cloudjdbc.exceptions.XMLException;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * One element of an XML document. Children are found by name without regard to case or namespace
 * prefix, so "Body" finds env:Body and soap:Body alike.
 */
public class Configuration
{
   /**
    * Every method works on this element and its direct children. Deeper elements are reached only
    * by calling getChild or getChildren on a child.
    */
   private final Element m_element;

   private Configuration(Element a_element)
   {
      m_element = a_element;
   }

   /**
    * Reads the text as an XML document and returns its root element. Prefixes need no namespace
    * declaration.
    */
   public static Configuration load(String a_xml) throws XMLException
   {
      try
      {
         // The factory is left without namespace awareness, so node names keep their prefixes, and
         // localName removes them by hand.
         DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
         factory.setIgnoringComments(true);
         // The trim matters because an XML declaration must come first in the text, and a leading
         // newline would make parsing fail. A null text throws here and becomes an XMLException
         // below.
         Element root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(a_xml.trim()))).getDocumentElement();
         return new Configuration(root);
      }
      catch (Exception e)
      {
         // The message passed on may be null when the cause has none.
         throw new XMLException(e.getMessage(), e);
      }
   }

   // the element name without its prefix
   public String getName()
   {
      return localName(m_element);
   }

   /**
    * The first child element of that name, or null when there is none.
    */
   public Configuration getChild(String a_name)
   {
      Configuration[] l_found = getChildren(a_name);
      return l_found.length == 0 ? null : l_found[0];
   }

   public boolean hasChild(String a_name)
   {
      return getChild(a_name) != null;
   }

   public Configuration[] getChildren()
   {
      return getChildren(null);
   }

   /**
    * The child elements of that name in document order; an empty array when there are none. A null
    * name takes every child element.
    */
   public Configuration[] getChildren(String a_name)
   {
      ArrayList<Configuration> l_answer = new ArrayList<Configuration>();
      NodeList l_nodes = m_element.getChildNodes();
      for (int xx = 0; xx < l_nodes.getLength(); xx++)
      {
         Node nn = l_nodes.item(xx);
         // Only element nodes count, so text and whitespace between children are skipped. The
         // requested name is stripped too, so asking for "soap:Body" also finds "env:Body".
         if (nn.getNodeType() == Node.ELEMENT_NODE && (a_name == null || localName(nn).equalsIgnoreCase(localName(a_name))))
         {
            l_answer.add(new Configuration((Element) nn));
         }
      }
      return l_answer.toArray(new Configuration[0]);
   }

   // the text inside the element
   public String getValue()
   {
      // For an element with children, this is the text of all descendants run together, without
      // the tags.
      return m_element.getTextContent();
   }

   public int getValueAsInteger()
   {
      // Surrounding whitespace is allowed. Empty or non-integer text throws NumberFormatException.
      return Integer.parseInt(getValue().trim());
   }

   public XML getXML()
   {
      return new XML();
   }

   private static String localName(Node a_node)
   {
      return localName(a_node.getNodeName());
   }

   private static String localName(String a_name)
   {
      // With no colon, indexOf gives -1 and the whole name is kept. "env:Body" gives "Body", and
      // "Body" stays "Body".
      return a_name.substring(a_name.indexOf(':') + 1);
   }

   /**
    * The element written out as XML text.
    */
   public class XML
   {
      @Override
      public String toString()
      {
         return write(-1);
      }

      // the XML laid out with a_indent spaces per level
      public String getFormattedString(int a_indent)
      {
         return write(a_indent);
      }

      /**
       * A negative a_indent writes the element without added line breaks or indentation. The XML
       * declaration is always left out.
       */
      private String write(int a_indent)
      {
         try
         {
            Transformer tt = TransformerFactory.newInstance().newTransformer();
            tt.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            if (a_indent >= 0)
            {
               tt.setOutputProperty(OutputKeys.INDENT, "yes");
               tt.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", Integer.toString(a_indent));
            }
            StringWriter l_out = new StringWriter();
            tt.transform(new DOMSource(m_element), new StreamResult(l_out));
            return l_out.toString();
         }
         catch (Exception e)
         {
            // Failures here are reported unchecked, so even toString can throw.
            throw new IllegalStateException(e.getMessage(), e);
         }
      }
   }
}
