package com.fenvenex.utilities.parser;

import com.fenvenex.utilities.parser.delimited.DelimitedParserEngine;
import com.fenvenex.utilities.parser.delimited.impl.DelimitedParser;
import com.fenvenex.utilities.parser.delimited.impl.DelimitedSpecification;
import com.fenvenex.utilities.parser.fixed.FixedParserEngine;
import com.fenvenex.utilities.parser.fixed.impl.FixedSpecification;
import com.fenvenex.utilities.parser.table.absRow;
import com.fenvenex.utilities.parser.table.absTable;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The parsers as a caller drives them: ParserEngine(parserType, parseType), parse, getTables.
 */
class ParserEngineTest {

    /**
     * Encodes as UTF-8, so every parser sees the same bytes whatever the platform's default
     * charset.
     */
    private static InputStream text(String s) {
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Values come back in row order, so each assertion checks order as well as content.
     */
    private static List<Object> column(absTable table, String col) {
        List<Object> values = new ArrayList<>();
        for (absRow row : table.getRows()) values.add(row.get(col));
        return values;
    }

    /**
     * The ID field has type 1 and length 10, and the NAME field has type 0 and length 20; these
     * are rendered as NUMBER(10) and VARCHAR2(20) below. A null record name makes the table
     * EMP_DEFAULT.
     */
    private static DelimitedSpecification empSpec() {
        DelimitedSpecification spec = new DelimitedSpecification("emp");
        spec.addField("ID", null, 1, 1, 10);
        spec.addField("NAME", null, 2, 0, 20);
        return spec;
    }

    @Test
    void jsonDocumentBecomesTopArrayAndNestedArrayTables() throws Exception {
        // the README's example
        ParserEngine engine = new ParserEngine(0, 1);          // JSON, rows kept in memory
        // The path is relative, so the test must run from the module root.
        try (InputStream in = new FileInputStream("src/test/resources/com/fenvenex/utilities/parser/orders.json")) {
            engine.parse(in);
        }
        // The printout is only for reading; nothing here is asserted.
        for (absTable table : engine.getTables().values()) {
            System.out.println(table.printString());
        }

        LinkedHashMap<String, absTable> tables = engine.getTables();
        // The top-level table comes first, then one table per nested array, named parent_child.
        assertEquals(List.of("top", "items", "items_lines"), new ArrayList<>(tables.keySet()));
        assertEquals(List.of("2"), column(tables.get("top"), "count"));
        assertEquals(List.of("Ann", "Bob"), column(tables.get("items"), "name"));
        assertEquals(Arrays.asList(null, "1"), column(tables.get("items"), "paid"));
        assertEquals(List.of("x", "y"), column(tables.get("items_lines"), "sku"));
        // List equality uses equals, so the element types matter: RI_PARENT_ID holds Long values
        // while RI_RECORD_ID holds Integer values.
        assertEquals(List.of(1L, 1L), column(tables.get("items_lines"), "RI_PARENT_ID"));
        assertEquals(List.of(1, 2), column(tables.get("items"), "RI_RECORD_ID"));
    }

    @Test
    void xmlDocumentBecomesTablesWithRows() throws Exception {
        ParserEngine engine = new ParserEngine(1, 1);
        // The type="number" attribute makes ID data type 1, and the &amp; entity comes back
        // decoded.
        engine.parse(text("<ROWSET>\n  <ROW>\n    <ID type=\"number\">1</ID>\n    <NAME>A &amp; B</NAME>\n  </ROW>\n"
                + "  <ROW><ID>2</ID><NAME>C</NAME></ROW>\n</ROWSET>\n"));

        LinkedHashMap<String, absTable> tables = engine.getTables();
        // An element that only wraps other rows still gets a table, but that table has no rows.
        assertEquals(List.of("ROW", "ROWSET"), new ArrayList<>(tables.keySet()));
        absTable row = tables.get("ROW");
        assertEquals(List.of("1", "2"), column(row, "ID"));
        assertEquals(List.of("A & B", "C"), column(row, "NAME"));
        assertEquals(1, row.getColumn("ID").getDataType());
        assertTrue(tables.get("ROWSET").getRows().isEmpty());
    }

    @Test
    void xmlChildRowsLinkToTheirOwnParentRow() throws Exception {
        // Each test uses its own named in-memory database, so tables left by one test never reach
        // another.
        try (Connection conn = DriverManager.getConnection("jdbc:h2:mem:xmlparents;MODE=Oracle")) {
            conn.setAutoCommit(false);
            new ParserEngine(1, 3, conn).parse(text("<orders><ord><id>1</id><item><sku>x</sku></item></ord>"
                    + "<ord><id>2</id><item><sku>y</sku></item></ord></orders>"));
            // Each item must carry the key of its own ord, not the key of the last ord read.
            assertEquals(List.of("x|1", "y|2"), query(conn, "SELECT SKU, PC_ORD FROM ITEM ORDER BY SKU"));
        }
    }

    @Test
    void delimitedFileWithoutAndWithSpecification() throws Exception {
        // With no specification the table is DELIM_TABLE, and its columns are COL_n by position,
        // starting at 1.
        ParserEngine plain = new ParserEngine(2, 1);
        plain.parse(text("1,Ann\n2,Bob\n"));
        absTable delim = plain.getTables().get("DELIM_TABLE");
        assertEquals(List.of("Ann", "Bob"), column(delim, "COL_2"));
        assertTrue(delim.containsColumn("COL_1"));

        ParserEngine withSpec = new ParserEngine(2, 1);
        // The delimiter and the specification must be set on the inner engine before parse.
        DelimitedParserEngine engine = (DelimitedParserEngine) withSpec.getEngine();
        engine.setDelimiter('|');
        engine.setSpecification(empSpec());
        // There is no trailing line break, and the last line is still read.
        withSpec.parse(text("1|Ann\n2|Bob"));
        absTable emp = withSpec.getTables().get("EMP_DEFAULT");
        assertEquals(List.of("1", "2"), column(emp, "ID"));
        assertEquals(List.of("Ann", "Bob"), column(emp, "NAME"));
    }

    @Test
    void delimitedLastLineBreakIsFollowedByEndOfData() throws Exception {
        // The final line break yields NEWLINE and then ENDDATA directly, with no empty record
        // between them.
        DelimitedParser parser = new DelimitedParser(text("1,Ann\n"), ',', false, false);
        List<Integer> events = new ArrayList<>();
        while (parser.hasNext()) events.add(parser.next().getEventType());
        assertEquals(List.of(DelimitedParser.FIELD_EVENT, DelimitedParser.FIELD_EVENT, DelimitedParser.NEWLINE_EVENT,
                DelimitedParser.ENDDATA_EVENT), events);

        // Empty input creates no table at all.
        ParserEngine empty = new ParserEngine(2, 1);
        empty.parse(text(""));
        assertTrue(empty.getTables().isEmpty());
    }

    @Test
    void loadIdGivenToConstructorStampsDelimitedRows() throws Exception {
        // The fourth constructor argument is the load id, and it is written into RI_LOAD_NUM.
        ParserEngine engine = new ParserEngine(2, 1, null, "L7");
        engine.parse(text("1,Ann\n"));
        assertEquals(List.of("L7"), column(engine.getTables().get("DELIM_TABLE"), "RI_LOAD_NUM"));
    }

    @Test
    void streamWithNothingAvailableYetIsReadToItsEnd() throws Exception {
        // between its two parts a SequenceInputStream has no bytes available
        ParserEngine delim = new ParserEngine(2, 1);
        // Reading must not stop when available() returns 0.
        delim.parse(new SequenceInputStream(text("1,Ann\n"), text("2,Bob\n")));
        assertEquals(List.of("Ann", "Bob"), column(delim.getTables().get("DELIM_TABLE"), "COL_2"));

        FixedSpecification spec = new FixedSpecification("codes");
        // The arguments after the type are start offset 0 and length 3, so CODE takes characters 0
        // to 2.
        spec.addField("CODE", null, 1, 0, 0, 3);
        ParserEngine fixed = new ParserEngine(3, 1);
        ((FixedParserEngine) fixed.getEngine()).setSpecification(spec);
        fixed.parse(new SequenceInputStream(text("AAA\n"), text("BBB\n")));
        assertEquals(List.of("AAA", "BBB"), column(fixed.getTables().get("CODES_DEFAULT"), "CODE"));
    }

    @Test
    void fixedWidthFileWithSpecificationSplitsRecordTypes() throws Exception {
        FixedSpecification spec = new FixedSpecification("pay");
        // A line whose first character is H is read as an HDR record.
        spec.addRecord("HDR", 1, "H");
        spec.addRecord("DTL", 1, "D");
        spec.addField("rtype", "HDR", 1, 0, 0, 1);
        spec.addField("title", "HDR", 2, 0, 1, 5);
        spec.addField("rtype", "DTL", 1, 0, 0, 1);
        // Offset 1, length 4: "D0012" gives "0012".
        spec.addField("amount", "DTL", 2, 1, 1, 4);

        ParserEngine parser = new ParserEngine(3, 1);
        ((FixedParserEngine) parser.getEngine()).setSpecification(spec);
        // The blank line gives no record, and the last record needs no line break.
        parser.parse(text("HMarch\nD0012\n\nD0034"));

        LinkedHashMap<String, absTable> tables = parser.getTables();
        // Table and column names are upper-cased as SPEC_RECORD; "title" becomes TITLE.
        assertEquals(List.of("PAY_HDR", "PAY_DTL"), new ArrayList<>(tables.keySet()));
        assertEquals(List.of("March"), column(tables.get("PAY_HDR"), "TITLE"));
        // Type 1 still keeps the leading zeros while rows stay in memory.
        assertEquals(List.of("0012", "0034"), column(tables.get("PAY_DTL"), "AMOUNT"));
    }

    @Test
    void fixedLayoutWithOneFieldEndsEveryLine() throws Exception {
        FixedSpecification spec = new FixedSpecification("codes");
        spec.addField("CODE", null, 1, 0, 0, 3);
        ParserEngine parser = new ParserEngine(3, 1);
        ((FixedParserEngine) parser.getEngine()).setSpecification(spec);
        // "C" is shorter than the field, so it gives no row.
        parser.parse(text("AAA\nBBB\nC\n"));
        assertEquals(List.of("AAA", "BBB"), column(parser.getTables().get("CODES_DEFAULT"), "CODE"));
    }

    @Test
    void databaseFailureDuringLoadReachesCaller() throws Exception {
        try (Connection conn = DriverManager.getConnection("jdbc:h2:mem:fail;MODE=Oracle")) {
            conn.setAutoCommit(false);
            // views without the load's columns, so its insert cannot be prepared
            for (String table : List.of("DELIM_TABLE", "CODES_DEFAULT", "ORD"))
                conn.createStatement().execute("CREATE VIEW " + table + " AS SELECT 1 AS X");
            // A SQLException from the database reaches the caller wrapped in a RuntimeException.
            assertDatabaseFailure(() -> new ParserEngine(2, 3, conn).parse(text("1,Ann\n")));
            assertDatabaseFailure(() -> new ParserEngine(1, 3, conn).parse(text("<a><ord><id>1</id></ord></a>")));
            FixedSpecification spec = new FixedSpecification("codes");
            spec.addField("CODE", null, 1, 1, 0, 3);
            ParserEngine fixed = new ParserEngine(3, 3, conn);
            ((FixedParserEngine) fixed.getEngine()).setSpecification(spec);
            assertDatabaseFailure(() -> fixed.parse(text("123\n")));

            // text for a number column, so the batch fails when the tables are closed
            ParserEngine delim = new ParserEngine(2, 3, conn);
            ((DelimitedParserEngine) delim.getEngine()).setSpecification(empSpec());
            assertDatabaseFailure(() -> delim.parse(text("x,Ann\n")));
            assertDatabaseFailure(() -> new ParserEngine(1, 3, conn).parse(text("<b><num><id type=\"number\">x</id></num></b>")));
            // The new name makes the load create NUMS_DEFAULT with a number column, so "abc" fails
            // at insert.
            spec.setName("nums");
            assertDatabaseFailure(() -> fixed.parse(text("abc\n")));
        }
    }

    /**
     * Walks the cause chain; the test passes only if some cause is a SQLException.
     */
    private static void assertDatabaseFailure(Executable parse) {
        Throwable e = assertThrows(RuntimeException.class, parse);
        while (e != null && !(e instanceof SQLException)) e = e.getCause();
        assertNotNull(e, "the database failure is not the cause");
    }

    @Test
    void sqlLoaderControlFileGivesTableDefinition() throws Exception {
        // A control file gives a table definition only, with no data rows.
        ParserEngine parser = new ParserEngine(4, 0);
        parser.parse(text("LOAD DATA\nINFILE 'emp.dat'\nINTO TABLE emp\nFIELDS TERMINATED BY ','\n"
                + "(empno NUMBER , ename CHAR(20),\n hired DATE \"DD-MM-YYYY\")\n"));

        absTable emp = parser.getTables().get("EMP");
        // RI_LOAD_NUM and RI_RECORD_ID come first, then the fields upper-cased in the order they
        // appear in the file.
        assertEquals(List.of("RI_LOAD_NUM", "RI_RECORD_ID", "EMPNO", "ENAME", "HIRED"), new ArrayList<>(emp.getColumns().keySet()));
        // NUMBER maps to type 1, CHAR to type 0 and DATE to type 4.
        assertEquals(1, emp.getColumn("EMPNO").getDataType());
        assertEquals(0, emp.getColumn("ENAME").getDataType());
        assertEquals(4, emp.getColumn("HIRED").getDataType());
    }

    @Test
    void nestedObjectsAndArraysOfValuesKeepTheirRows() throws Exception {
        ParserEngine engine = new ParserEngine(0, 1);
        // A nested object's fields go into its parent's row (b lands in top). An array of scalars
        // becomes a table named after its key, with one column of the same name.
        engine.parse(text("{\"id\": 1, \"o\": {\"b\": 2}, \"name\": \"x\", \"tags\": [\"a\", \"b\"],"
                + " \"items\": [{\"n\": 1, \"o\": {\"m\": 0, \"p\": {\"q\": 3}, \"c\": 4}, \"e\": 5}]}"));
        LinkedHashMap<String, absTable> tables = engine.getTables();
        assertEquals(List.of("2"), column(tables.get("top"), "b"));
        assertEquals(List.of("x"), column(tables.get("top"), "name"));
        assertEquals(List.of("a", "b"), column(tables.get("tags"), "tags"));
        assertEquals(List.of("5"), column(tables.get("items"), "e"));
        assertEquals(List.of("4"), column(tables.get("items_o"), "c"));
        assertEquals(List.of("3"), column(tables.get("items_o_p"), "q"));
        ParserEngine values = new ParserEngine(0, 1);
        // A top-level array of scalars gives table top with column top, and numbers are kept as
        // text.
        values.parse(text("[\"a\", 7]"));
        assertEquals(List.of("a", "7"), column(values.getTables().get("top"), "top"));
    }

    @Test
    void loadAddsMissingColumnsToExistingTables() throws Exception {
        try (Connection conn = DriverManager.getConnection("jdbc:h2:mem:existing;MODE=Oracle")) {
            conn.setAutoCommit(false);
            // These tables already exist with only some of the columns; the load has to add the
            // rest.
            conn.createStatement().execute("CREATE TABLE LINES (SKU VARCHAR2(10))");
            conn.createStatement().execute("CREATE TABLE TOP (ID NUMBER)");
            ParserEngine json = new ParserEngine(0, 3, conn, "L1");
            json.setReplace(true);
            json.parse(text("[{\"id\": 1, \"name\": \"Ann\", \"lines\": [{\"sku\": \"x\", \"name\": \"l\"}]},"
                    + " {\"id\": 2, \"notes\": [{\"t\": \"n\"}]}]"));
            // A second parse into the same tables adds rows and columns rather than recreating
            // them.
            json.parse(text("[{\"id\": 3, \"name\": \"Cy\", \"comment\": \"c\"}]"));
            // Row 2 has no name, so the added column holds null there.
            assertEquals(List.of("1|Ann", "2|null", "3|Cy"), query(conn, "SELECT ID, NAME FROM TOP ORDER BY ID"));
            // A key named comment is stored in a column named XCOMMENT.
            assertEquals(List.of("c"), query(conn, "SELECT XCOMMENT FROM TOP WHERE ID = 3"));
            assertEquals(List.of("x|l"), query(conn, "SELECT SKU, NAME FROM LINES"));
            assertEquals(List.of("n"), query(conn, "SELECT T FROM NOTES"));
            // text for the number column ID, and a view that cannot take the row: the failure reaches the caller
            assertThrows(RuntimeException.class, () -> new ParserEngine(0, 3, conn, "L2").parse(text("[{\"id\": \"x\"}]")));
            conn.createStatement().execute("CREATE VIEW V AS SELECT 1 AS A");
            assertThrows(RuntimeException.class, () -> new ParserEngine(0, 3, conn, "L2").parse(text("{\"v\": [{\"b\": 1}]}")));

            DelimitedSpecification spec = new DelimitedSpecification("pay");
            // Type 3 keeps the fraction: 1.5 reads back as 1.5.
            spec.addField("AMOUNT", null, 1, 3, -1);
            spec.addField("NAME", null, 2, 0, 10);
            ParserEngine delim = new ParserEngine(2, 3, conn);
            ((DelimitedParserEngine) delim.getEngine()).setSpecification(spec);
            delim.parse(text("1.5,Ann\n"));
            assertEquals(List.of("1.5|Ann"), query(conn, "SELECT AMOUNT, NAME FROM PAY_DEFAULT"));
        }
    }

    @Test
    void duplicatedTablesKeepTheirColumns() throws Exception {
        ParserEngine parser = new ParserEngine(4, 0);
        parser.parse(text("INTO TABLE emp\n(empno NUMBER, hired TO_DATE 'YYYY-MM-DD')\n"));
        absTable emp = parser.getTables().get("EMP");
        // A duplicate builds the same insert statement, so it has the same columns in the same
        // order.
        assertEquals(emp.preparedInsert(0, null, null), emp.duplicate().preparedInsert(0, null, null));
        assertTrue(new com.fenvenex.utilities.parser.rest.RestTable("t", true).duplicate().getColumn("RI_LOAD_NUM").isCaseInsensitive());
    }

    @Test
    void parsedRowsAreLoadedIntoDatabase() throws Exception {
        try (Connection conn = DriverManager.getConnection("jdbc:h2:mem:load;MODE=Oracle")) {
            conn.setAutoCommit(false);
            // 3: rows kept in memory and inserted
            ParserEngine json = new ParserEngine(0, 3, conn, "LOAD1");
            json.parse(text("[{\"id\": 1, \"name\": \"Ann\", \"lines\": [{\"sku\": \"x\"}]},"
                    + " {\"id\": 2, \"name\": \"Bob\", \"paid\": false}]"));
            assertEquals(2, json.getTables().get("top").getRows().size());

            // 4: rows only inserted
            ParserEngine delim = new ParserEngine(2, 4, conn);
            // The load id can also be set after construction.
            delim.setLoadUUID("LOAD2");
            ((DelimitedParserEngine) delim.getEngine()).setSpecification(empSpec());
            delim.parse(text("7,Cy\n8,Di\n"));
            // Parse type 4 inserts the rows without keeping them in memory.
            assertTrue(delim.getTables().get("EMP_DEFAULT").getRows().isEmpty());

            // false is stored as 0, and an absent key is stored as NULL.
            assertEquals(List.of("1|Ann|null|LOAD1", "2|Bob|0|LOAD1"),
                    query(conn, "SELECT ID, NAME, PAID, RI_LOAD_NUM FROM TOP ORDER BY ID"));
            // RI_PARENT_ID holds the parent's RI_RECORD_ID, here 1.
            assertEquals(List.of("x|1"), query(conn, "SELECT SKU, RI_PARENT_ID FROM LINES"));
            assertEquals(List.of("7|Cy|LOAD2", "8|Di|LOAD2"),
                    query(conn, "SELECT ID, NAME, RI_LOAD_NUM FROM EMP_DEFAULT ORDER BY ID"));
        }
    }

    /**
     * Joins the columns with "|"; a SQL NULL appears as "null" because StringBuilder appends null
     * that way.
     */
    private static List<String> query(Connection conn, String sql) throws Exception {
        List<String> rows = new ArrayList<>();
        try (ResultSet rs = conn.createStatement().executeQuery(sql)) {
            while (rs.next()) {
                StringBuilder sb = new StringBuilder();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
                    sb.append(i > 1 ? "|" : "").append(rs.getString(i));
                rows.add(sb.toString());
            }
        }
        return rows;
    }

    @Test
    void tableRendersAsRowsetXmlAndSql() throws Exception {
        ParserEngine parser = new ParserEngine(2, 1);
        ((DelimitedParserEngine) parser.getEngine()).setSpecification(empSpec());
        parser.setLoadUUID("L9");
        parser.parse(text("1,A & <B>"));
        absTable emp = parser.getTables().get("EMP_DEFAULT");

        // &, < and > are escaped, and the load columns come before the fields.
        String xml = Files.readString(emp.toXmlFile().toPath());
        assertEquals("<ROWSET><ROW><RI_LOAD_NUM>L9</RI_LOAD_NUM><RI_RECORD_ID>1</RI_RECORD_ID><ID>1</ID>"
                + "<NAME>A &amp; &lt;B&gt;</NAME></ROW></ROWSET>", xml);

        // Line breaks become "|" and runs of spaces become one space, so the check ignores layout.
        assertEquals("CREATE TABLE EMP_DEFAULT (|RI_LOAD_NUM VARCHAR2(200)|, RI_RECORD_ID NUMBER|, ID NUMBER(10)|, NAME VARCHAR2(20)|)",
                emp.createStatement(0).replaceAll("\\s*\n\\s*", "|").replaceAll(" +", " "));
        assertEquals("INSERT INTO EMP_DEFAULT(  RI_LOAD_NUM, RI_RECORD_ID, ID, NAME) VALUES (  ?, ?, ?, ?)",
                emp.preparedInsert(0, null, null).replace("\n", ""));
        // The prefix is joined to the table name with no separator and is upper-cased: S + p +
        // EMP_DEFAULT gives S.PEMP_DEFAULT.
        assertEquals("TRUNCATE TABLE S.PEMP_DEFAULT", emp.getTruncate(0, "S", "p"));
        // The delete removes only the rows of one load, which is bound to the placeholder.
        assertEquals("DELETE FROM EMP_DEFAULT WHERE RI_LOAD_NUM = ?", emp.getDelete(0, null, null));
    }
}
