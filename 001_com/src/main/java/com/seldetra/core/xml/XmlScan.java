package com.seldetra.core.xml;

import java.io.StringReader;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Picks single values out of a SOAP answer without binding it: the text of the first element of
 * a given local name, whatever its prefix or attributes.
 */
public final class XmlScan {

    private static final XMLInputFactory FACTORY = XMLInputFactory.newFactory();

    static {
        // Prefixes are matched by hand, so an answer with an undeclared prefix still reads.
        FACTORY.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, false);
        FACTORY.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        FACTORY.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        FACTORY.setProperty(XMLInputFactory.IS_COALESCING, true);
    }

    private XmlScan() {
    }

    /**
     * The unescaped text of the first element named {@code localName} ({@code faultstring} finds
     * {@code <faultstring>} and {@code <env:faultstring>}), "" for an empty one. Null when there is
     * no such element, the element holds other elements, or the text is not XML up to it.
     */
    public static String text(String xml, String localName) {
        if (xml == null || localName == null) {
            return null;
        }
        XMLStreamReader reader = null;
        try {
            reader = FACTORY.createXMLStreamReader(new StringReader(xml));
            while (reader.hasNext()) {
                if (reader.next() == XMLStreamConstants.START_ELEMENT) {
                    String name = reader.getLocalName();
                    if (name.substring(name.indexOf(':') + 1).equals(localName)) {
                        return reader.getElementText();
                    }
                }
            }
            return null;
        } catch (XMLStreamException e) {
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (XMLStreamException ignored) {
                    // Nothing is held open by a reader over a string.
                }
            }
        }
    }
}
