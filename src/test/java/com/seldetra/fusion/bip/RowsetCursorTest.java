package com.seldetra.fusion.bip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.List;

import org.junit.jupiter.api.Test;

class RowsetCursorTest {

    static RowsetCursor cursor(String xml, int metadataRows) throws SQLException {
        return new RowsetCursor(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), metadataRows);
    }

    @Test
    void columnsComeFromTheFirstRowsAndOtherChildrenAreSkipped() throws SQLException {
        String xml = "<?xml version=\"1.0\"?><ROWSET><THEQUERY><X>c2VsZWN0</X></THEQUERY>"
                + "<ROW><ID>1</ID></ROW><ROW><ID>2</ID><NAME>Ada &amp; Co</NAME></ROW><ROW><NAME>Alan</NAME><LATE>x</LATE></ROW></ROWSET>";
        RowsetCursor cursor = cursor(xml, 2);
        assertEquals(List.of("ID", "NAME"), cursor.columns());
        assertTrue(cursor.next());
        assertNull(cursor.value("name"));
        assertTrue(cursor.next());
        assertEquals("Ada & Co", cursor.value(2));
        assertTrue(cursor.next());
        assertEquals(3, cursor.rowNumber());
        assertNull(cursor.value(1));
        assertFalse(cursor.next());
        assertEquals(List.of("ID"), cursor(xml, 1).columns());
        assertFalse(cursor("", 100).next());
    }

    @Test
    void theDataModelsErrorRowIsRaisedWithTheDatabasesMessage() {
        SQLException e = assertThrows(SQLException.class, () -> cursor(
                "<ROWSET><ROW><ERROR_CODE>-942</ERROR_CODE><ERROR_MESSAGE>ORA-00942: table or view does not exist"
                        + "</ERROR_MESSAGE></ROW></ROWSET>", 100));
        assertEquals("ORA-00942: table or view does not exist", e.getMessage());
        assertEquals(942, e.getErrorCode());
    }

    @Test
    void outputCutOffIsTruncatedAndOutputThatIsNoXmlIsSaidToBe() throws SQLException {
        SQLException cut = assertThrows(SQLException.class, () -> cursor("<ROWSET><ROW><ID>1</ID></ROW><ROW><ID>2</I", 100));
        assertEquals(5009, cut.getErrorCode());
        assertTrue(cut.getMessage().contains("after 1 row(s)"), cut.getMessage());

        RowsetCursor later = cursor("<ROWSET><ROW><ID>1</ID></ROW><ROW><ID>2</ID></ROW><ROW><ID>3", 1);
        assertTrue(later.next());
        assertEquals(5009, assertThrows(SQLException.class, () -> { later.next(); later.next(); }).getErrorCode());

        SQLException bad = assertThrows(SQLException.class, () -> cursor("<ROWSET><ROW><ID>1\u0001</ID></ROW></ROWSET>", 100));
        assertEquals(5008, bad.getErrorCode());
    }
}
