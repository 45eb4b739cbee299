package com.lorrevex.cloudjdbc.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrevex.cloudjdbc.coreutil.JsonUtil;
import com.lorrevex.cloudjdbc.exceptions.XMLException;

import org.junit.jupiter.api.Test;

class XMLBuilderUtilTest {

	@Test
	void readsASoapAnswerWhateverThePrefixOrCase() {
		// The XML declaration and the comment before the root are skipped. Element names are kept
		// without their namespace prefix.
		String answer = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!-- run -->\n"
				+ "<env:Envelope xmlns:env=\"http://www.w3.org/2003/05/soap-envelope\">"
				+ "<env:Body><ns2:runReportResponse xmlns:ns2=\"http://xmlns.oracle.com/oxp/service/PublicReportService\">"
				+ "<ns2:runReportReturn><ns2:reportFileID>rf-42</ns2:reportFileID><ns2:reportDataOffset>17</ns2:reportDataOffset>"
				+ "</ns2:runReportReturn></ns2:runReportResponse></env:Body></env:Envelope>";
		Configuration root = XMLBuilderUtil.convertToConfig(answer);
		assertEquals("Envelope", root.getName());
		Configuration ret = root.getChild("Body").getChild("runReportResponse").getChild("runReportReturn");
		assertEquals("rf-42", ret.getChild("reportFileID").getValue());
		// Child lookup ignores case, so body, RUNREPORTRESPONSE and runreportreturn all match.
		assertEquals(17, root.getChild("body").getChild("RUNREPORTRESPONSE").getChild("runreportreturn").getChild("reportDataOffset").getValueAsInteger());
		assertEquals("rf-42", root.getChildren()[0].getChildren()[0].getChildren()[0].getChildren()[0].getValue());
		// getXML writes the element with its prefixes as they came in.
		assertTrue(ret.getXML().toString().contains("<ns2:reportFileID>rf-42</ns2:reportFileID>"));

		// A missing child gives null from getChild, false from hasChild and an empty array from
		// getChildren, never an exception.
		assertNull(root.getChild("Header"));
		assertFalse(root.hasChild("Header"));
		assertEquals(0, root.getChildren("Header").length);
		// An unclosed document fails with XMLException, while an empty string to convertToConfig
		// fails with IllegalArgumentException.
		assertThrows(XMLException.class, () -> Configuration.load("<ROWSET><ROW>"));
		assertThrows(IllegalArgumentException.class, () -> XMLBuilderUtil.convertToConfig(""));
	}

	@Test
	void jsonAnswersBecomeConfigurations() throws Exception {
		// The second argument names the root. Characters special in XML stay plain text in the
		// value.
		Configuration refusal = JsonUtil.jsonToConfiguration("{\"status\":\"RES_REFUSED\",\"message\":\"No licence <here> & now\"}", "ERROR");
		assertEquals("ERROR", refusal.getName());
		assertEquals("RES_REFUSED", refusal.getChild("status").getValue());
		assertEquals("No licence <here> & now", refusal.getChild("message").getValue());

		// Each array element becomes a child under the array's name, in order. A JSON null becomes
		// an empty value, not null.
		Configuration accounts = JsonUtil.jsonToConfiguration("{\"otheraccounts\":[{\"shortname\":\"A\"},{\"shortname\":\"B\"}],\"count\":2,\"motd\":null}", "response");
		Configuration[] other = accounts.getChildren("otheraccounts");
		assertEquals(2, other.length);
		assertEquals("B", other[1].getChild("shortname").getValue());
		assertEquals(2, accounts.getChild("count").getValueAsInteger());
		assertEquals("", accounts.getChild("motd").getValue());
	}
}
