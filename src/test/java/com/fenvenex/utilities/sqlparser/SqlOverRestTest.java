package com.fenvenex.utilities.sqlparser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvenex.utilities.Base64Util;
import com.fenvenex.utilities.StfwFusionURLUtil;
import com.fenvenex.utilities.StringUtil;
import com.fenvenex.utilities.parser.rest.impl.RestBasicCredentials;
import com.fenvenex.utilities.parser.rest.impl.RestCallProperties;
import com.fenvenex.utilities.parser.rest.impl.RestParser;
import com.fenvenex.utilities.parser.table.absRow;
import com.fenvenex.utilities.parser.table.absTable;
import com.sun.management.UnixOperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** SQL over the stand-in's Fusion REST services, as ProcessorOracleSaaS runs it, the sign-in page check and the text utilities they use. */
class SqlOverRestTest {

    static final String POD = "acme.fa.us2.oraclecloud.com";
    static final String HOST = "https://" + POD;
    static final String INVOICES = "REST_fscmRestApi_resources_latest_invoices";
    static final String SUPPLIERS = "REST_fscmRestApi_resources_latest_suppliers";

    @BeforeAll
    static void standIn() throws Exception {
        standin.StandIn.start();
    }

    static absTable run(String sql) throws SQLException {
        return new SqlStatementProcessor().runStatement(sql, HOST, new RestBasicCredentials(0, "FUSION.AUTHOR", "Author#2024"));
    }

    static List<String> values(absTable table, String column) {
        List<String> out = new ArrayList<>();
        for (absRow row : table.getRows()) {
            out.add(String.valueOf(row.get(column)));
        }
        return out;
    }

    @Test
    void aSelectOnAnAliasedTableWithAndReadsEveryPage() throws SQLException {
        absTable paid = run("SELECT * FROM " + INVOICES + " i WHERE i.Supplier = 'Initech' AND i.PaidStatus = 'Paid'");

        // Invoice n is Initech's when n mod 3 = 2 and paid when n mod 4 = 0: 8, 20, ... 248 of 250, two pages of 200.
        List<String> numbers = values(paid, "InvoiceNumber");
        assertEquals(21, numbers.size(), numbers.toString());
        assertEquals("INV-0008", numbers.get(0));
        assertEquals("INV-0248", numbers.get(20));
        assertEquals(List.of("Initech"), values(paid, "Supplier").stream().distinct().toList());
    }

    @Test
    void insertUpdateAndDeleteChangeThePodsData() throws SQLException {
        absTable created = run("INSERT INTO " + SUPPLIERS + " (Supplier, SupplierNumber, Status) VALUES ('Hooli', '1004', 'ACTIVE')");
        String id = values(created, "SupplierId").get(0);
        String where = " s WHERE s.SupplierId = " + id;
        assertEquals(List.of("Hooli"), values(run("SELECT * FROM " + SUPPLIERS + where), "Supplier"));

        run("UPDATE " + SUPPLIERS + " SET Status = 'INACTIVE' WHERE SupplierId = " + id);
        assertEquals(List.of("INACTIVE"), values(run("SELECT * FROM " + SUPPLIERS + where), "Status"));

        run("DELETE FROM " + SUPPLIERS + " WHERE SupplierId = " + id);
        assertTrue(run("SELECT * FROM " + SUPPLIERS + where).getRows().isEmpty());
    }

    @Test
    void aSubSelectAndJoinsWithOrWithoutAliasesReadTheirTables() throws SQLException {
        // Invoice n is Initech's when n mod 3 = 2: 83 of 250.
        assertEquals(83, run("SELECT * FROM (SELECT * FROM " + INVOICES + ") WHERE Supplier = 'Initech'").getRows().size());
        assertEquals(250, run("SELECT * FROM (SELECT * FROM " + INVOICES + ")").getRows().size());

        // Invoice 1 is Globex Corporation's, supplier number 1002.
        absTable joined = run("SELECT i.*, " + SUPPLIERS + ".* FROM " + INVOICES + " i, " + SUPPLIERS
                + " WHERE i.Supplier = " + SUPPLIERS + ".Supplier");
        assertEquals(250, joined.getRows().size());
        assertEquals("1002", joined.getRows().get(0).get("SupplierNumber"));
        joined = run("SELECT * FROM " + INVOICES + ", " + SUPPLIERS + " s WHERE " + INVOICES + ".Supplier = s.Supplier");
        assertEquals(250, joined.getRows().size());
        assertEquals("1002", joined.getRows().get(0).get("SupplierNumber"));
    }

    @Test
    void aJoinGivesEveryMatchingPairARowOfItsOwn() throws SQLException {
        // Each supplier has many invoices: one row an invoice, also when a condition on the supplier follows.
        String join = "SELECT * FROM " + SUPPLIERS + " s, " + INVOICES + " i WHERE s.Supplier = i.Supplier";
        assertEquals(250, values(run(join), "InvoiceNumber").stream().distinct().count());
        assertEquals(250, run(join + " AND s.Status = 'ACTIVE'").getRows().size());
        // Invoice n is paid when n mod 4 = 0; invoice 4 is Globex Corporation's, supplier number 1002.
        absTable paid = run("SELECT * FROM " + INVOICES + " i, " + SUPPLIERS + " s WHERE i.Supplier = s.Supplier AND i.PaidStatus = 'Paid'");
        assertEquals(62, paid.getRows().size());
        assertEquals("1002", paid.getRows().get(0).get("SupplierNumber"));
    }

    @Test
    void aListOfNumbersMatchesThoseValues() throws SQLException {
        String suppliers = "SELECT * FROM " + SUPPLIERS + " WHERE SupplierId ";
        assertEquals(List.of("Acme Supplies", "Initech"), values(run(suppliers + "IN (300200001, 300200003)"), "Supplier"));
        assertEquals(List.of("Globex Corporation"), values(run(suppliers + "NOT IN (300200001, 300200003)"), "Supplier"));
    }

    @Test
    void anAbsentColumnMatchesNoValueAndAnUnionIsRefused() throws SQLException {
        assertTrue(run("SELECT * FROM " + INVOICES + " WHERE Nickname = 'Initech'").getRows().isEmpty());
        assertEquals(250, run("SELECT * FROM " + INVOICES + " WHERE Nickname != 'Initech'").getRows().size());
        assertEquals(250, run("SELECT * FROM " + INVOICES + " i, " + SUPPLIERS + " s WHERE i.Nickname != s.Supplier").getRows().size());
        assertThrows(SQLException.class, () -> run("SELECT * FROM " + SUPPLIERS + " UNION SELECT * FROM " + SUPPLIERS));
    }

    @Test
    void aRefusalOfThePodIsAnSqlException() {
        SQLException e = assertThrows(SQLException.class, () -> new SqlStatementProcessor().runStatement(
                "SELECT * FROM REST_hcmRestApi_resources_latest_workers", HOST,
                new RestBasicCredentials(0, "FUSION.VIEWER", "Viewer#2024")));
        assertTrue(e.getMessage().contains("not authorized"), e.getMessage());
    }

    @Test
    void theUserAndPasswordConstructorSignsIn() throws Exception {
        RestParser parser = new RestParser(new URL(HOST + "/hcmRestApi/resources/latest/workers"), "FUSION.AUTHOR", "Author#2024");
        RestCallProperties props = new RestCallProperties();
        props.put("Accept", "application/json");

        assertEquals(5, parser.makeCall("GET", props).getTables().get("items").getRows().size());
        assertEquals(200, parser.getLastCode());
    }

    @Test
    void aReplyThatIsNotJsonGivesNoEngine() throws Exception {
        RestParser parser = new RestParser(new URL(HOST + "/fscmUI/faces/FuseWelcome"), "FUSION.AUTHOR", "Author#2024");
        assertEquals(null, parser.makeCall("GET", new RestCallProperties()));
        assertEquals(200, parser.getLastCode());
    }

    @Test
    void normalizeUrlGivesThePodHostOfASignInAddress() {
        assertEquals(POD, StfwFusionURLUtil.normalizeURL("https://login-" + POD + "/oam/server/obrareq.cgi"));
        // A pod's own page signs in with a form whose forgot-password link names the pod; a link after it does not.
        assertEquals(POD, StfwFusionURLUtil.normalizeURL(HOST + "/fscmUI/faces/FuseWelcome"));
    }

    @Test
    void restNamesSplitsAndDecodedFiles(@TempDir Path dir) throws Exception {
        assertEquals("REST_fscmRestApi_resources_latest", StringUtil.swapVersionLatest("REST_fscmRestApi_resources_11.13.18.05", "_"));
        assertEquals(List.of("a", "b", ""), StringUtil.split("a,b,,", ',', true, false, false));
        assertEquals(List.of("a", "b", ""), StringUtil.splitWhitespace("a  b  ", true, false, false));

        Path encoded = Files.writeString(dir.resolve("data"), Base64.getEncoder().encodeToString("rows".getBytes()));
        UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        long open = os.getOpenFileDescriptorCount();
        for (int i = 0; i < 20; i++) {
            assertEquals("rows", Files.readString(Base64Util.decodeBase64(encoded.toFile()).toPath()));
        }
        assertTrue(os.getOpenFileDescriptorCount() - open < 20, "file handles left open");
    }
}
