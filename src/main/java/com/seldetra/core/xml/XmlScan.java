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

    /** One per thread: a factory is not promised to be thread-safe, and chunks are read in parallel. */
    private static final ThreadLocal<XMLInputFactory> FACTORY = ThreadLocal.withInitial(() -> {
        XMLInputFactory f = XMLInputFactory.newFactory();
        // Prefixes are matched by hand, so an answer with an undeclared prefix still reads.
        f.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, false);
        // No DTD is read and no external entity is fetched while an answer is parsed.
        f.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        f.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        // Coalescing delivers text split by entities or CDATA as a single event.
        f.setProperty(XMLInputFactory.IS_COALESCING, true);
        return f;
    });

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
            reader = FACTORY.get().createXMLStreamReader(new StringReader(xml));
            while (reader.hasNext()) {
                if (reader.next() == XMLStreamConstants.START_ELEMENT) {
                    String name = reader.getLocalName();
                    // With namespaces off, the name keeps its prefix. "env:faultstring" is
                    // compared as "faultstring", and a name with no colon is compared whole.
                    if (name.substring(name.indexOf(':') + 1).equals(localName)) {
                        // This throws when the element holds a child element, and the catch below
                        // turns that into null. An empty element gives "".
                        return reader.getElementText();
                    }
                }
            }
            return null;
        } catch (XMLStreamException e) {
            // Only the text up to the match is read, so an XML error after the matched element is
            // never seen.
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
