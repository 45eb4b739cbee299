package com.seldetra.core.xml;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.seldetra.core.util.Base64s;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class XmlScanTest {

    @Test
    void readsValuesOfASoapAnswerWhateverTheirPrefix() {
        String fault = "<env:Envelope xmlns:env=\"http://www.w3.org/2003/05/soap-envelope\"><env:Body>"
                + "<env:Fault><env:Reason><env:Text xml:lang=\"en\">Invalid &quot;user&quot; &amp; "
                + "<![CDATA[<password>]]></env:Text></env:Reason></env:Fault></env:Body></env:Envelope>";
        // Elements match by local name whatever their prefix. Entities are decoded and CDATA is
        // taken as is.
        assertEquals("Invalid \"user\" & <password>", XmlScan.text(fault, "Text"));
        // A missing element gives null, and so does text that is not XML.
        assertNull(XmlScan.text(fault, "faultstring"));
        assertNull(XmlScan.text("<html><body>Bad gateway", "faultstring"));

        String answer = "<soapenv:Envelope><soapenv:Body><ns2:runReportResponse xmlns:ns2=\"urn:x\">"
                + "<ns2:reportFileID/><ns2:reportBytes>PFJPV1NFVD48\r\nUk9XLz48L1JPV1NFVD4=\n</ns2:reportBytes>"
                + "</ns2:runReportResponse></soapenv:Body></soapenv:Envelope>";
        // An empty element gives "", not null.
        assertEquals("", XmlScan.text(answer, "reportFileID"));
        // The MIME decoder skips the CR and LF breaks inside the base64.
        assertArrayEquals("<ROWSET><ROW/></ROWSET>".getBytes(StandardCharsets.UTF_8),
                Base64s.decodeMimeBytes(XmlScan.text(answer, "reportBytes")));
        // One character left over is no base64 at all: null, not an exception.
        assertNull(Base64s.decodeMimeBytes("PFJPV1NFVD48U"));
    }
}
