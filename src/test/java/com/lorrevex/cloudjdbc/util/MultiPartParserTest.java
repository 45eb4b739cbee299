package com.lorrevex.cloudjdbc.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class MultiPartParserTest {

	@Test
	void splitsAMultipartBodyIntoItsParts() {
		// The preamble before the first boundary is not a part, and the boundary ending in --
		// closes the body, so exactly two parts come out.
		String body = "preamble\r\n"
				+ "------=_Part_7_1\r\n"
				+ "Content-Type: application/xop+xml; charset=UTF-8\r\n"
				+ "Content-Transfer-Encoding: 8bit\r\n"
				+ "Content-ID: <envelope>\r\n"
				+ "\r\n"
				+ "<env:Envelope/>\r\n"
				+ "------=_Part_7_1\r\n"
				+ "Content-Type: application/pdf\r\n"
				+ "Content-Transfer-Encoding: binary\r\n"
				+ "Content-ID: <report>\r\n"
				+ "\r\n"
				+ "line one\r\n"
				+ "line two\r\n"
				+ "------=_Part_7_1--\r\n";
		MultiPartParser parser = new MultiPartParser();
		parser.parse(body.getBytes(StandardCharsets.UTF_8));

		assertEquals(2, parser.getParts().size());
		// Content-ID lookup ignores case, so <REPORT> finds <report>.
		MultiPart report = parser.getPart("<REPORT>");
		assertEquals("application/pdf", report.getContentType());
		assertEquals("binary", report.getEncoding());
		assertEquals("pdf", report.getDataType());
		// Contents start after the blank line that ends the headers. They keep the CRLF before the
		// next boundary line.
		assertArrayEquals("line one\r\nline two\r\n".getBytes(StandardCharsets.UTF_8), report.getContents());
		assertEquals("<env:Envelope/>\r\n", new String(parser.getPart("<envelope>").getContents(), StandardCharsets.UTF_8));
		assertNull(parser.getPart("<other>"));
	}

	@Test
	void envelopesAndErrorsAreNotSplit() {
		MultiPartParser soap = new MultiPartParser();
		// A plain SOAP envelope has no parts. It is read as a configuration instead, whose child
		// lookup ignores case and prefix.
		soap.parse("<env:Envelope xmlns:env=\"e\"><env:Body><r>1</r></env:Body></env:Envelope>".getBytes(StandardCharsets.UTF_8));
		assertNull(soap.getParts());
		assertEquals("1", soap.getResponseConfig().getChild("body").getChild("r").getValue());

		MultiPartParser error = new MultiPartParser();
		// An error text is not split; it is kept whole under the part name error.
		error.parse("Error: no such report".getBytes(StandardCharsets.UTF_8));
		assertEquals("Error: no such report", new String(error.getPart("error").getContents(), StandardCharsets.UTF_8));
	}
}
