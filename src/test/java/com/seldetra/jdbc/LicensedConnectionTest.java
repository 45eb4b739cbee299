package com.seldetra.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.seldetra.core.url.JdbcUrlParser;
import com.seldetra.core.util.Json;
import com.seldetra.fusion.bip.BiCatalogClient;
import com.seldetra.fusion.bip.BipBackend;
import com.seldetra.fusion.rest.RestSession;
import com.seldetra.license.Licences;
import com.seldetra.license.Tier;
import com.seldetra.worksheet.WorksheetServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * What a licence unlocks, begun behind the check: the License built as the licence tests build
 * it, and the connection built as FdbcDriver builds it once the check has passed.
 */
public class LicensedConnectionTest {

    static final String POD = "acme.fa.us2.oraclecloud.com";

    @TempDir
    Path dir;

    @BeforeEach
    void ownDirectories() throws Exception {
        System.setProperty("fdbc.config.dir", dir.toString());
        // The catalogue cache goes under the temp directory too, so no test reads another's cache.
        System.setProperty("fdbc.catalog.cache.dir", dir.resolve("catalog").toString());
        // StandIn is started before every test because connect opens the backend against it.
        standin.StandIn.start();
    }

    @AfterEach
    void forget() {
        // Both are cleared so later test classes do not inherit this test's directories.
        System.clearProperty("fdbc.config.dir");
        System.clearProperty("fdbc.catalog.cache.dir");
    }

    /** The connection FdbcDriver builds once the licence check has passed, for a licence of this tier on ACME. */
    public static FdbcConnection connect(Tier tier) throws Exception {
        BipBackend backend = new BipBackend(new BiCatalogClient(POD, "FUSION.AUTHOR", "Author#2024", null));
        // The backend is opened before the connection is built on it. The licence given is for
        // ACME at the tier asked.
        backend.open();
        return new FdbcConnection(backend, JdbcUrlParser.parse("jdbc:seldetra:@" + POD), Licences.of(tier, "ACME"), "FUSION.AUTHOR",
                new RestSession(POD, "FUSION.AUTHOR", "Author#2024"));
    }

    static List<String> column(ResultSet rs, String label) throws Exception {
        List<String> values = new ArrayList<>();
        // The result set is closed even when a read fails.
        try (rs) {
            while (rs.next()) {
                values.add(rs.getString(label));
            }
        }
        return values;
    }

    @Test
    void queriesReturnThePodsRowsCappedOnARowLimitedTierAndFillParameters() throws Exception {
        try (FdbcConnection c = connect(Tier.STANDARD); Statement st = c.createStatement()) {
            assertEquals(List.of("1001", "1002", "1003", "1004", "1005"),
                    column(st.executeQuery("select person_number from per_all_people_f order by 1"), "PERSON_NUMBER"));
        }
        // A cross join of all_tab_columns. On FREE only 200 of its rows come back.
        String pairs = "select a.column_name from all_tab_columns a, all_tab_columns b";
        try (FdbcConnection c = connect(Tier.FREE); Statement st = c.createStatement()) {
            assertEquals(200, column(st.executeQuery(pairs), "COLUMN_NAME").size());
            try (PreparedStatement ps = c.prepareStatement(
                    "select full_name /* not a ? */ from per_person_names_f where person_id = ? and name_type = ?")) {
                // The ? inside the comment is not counted, so there are two parameters.
                assertEquals(2, ps.getParameterMetaData().getParameterCount());
                ps.setLong(1, 300000004L);
                ps.setString(2, "FR");
                assertEquals(List.of("Germain, Marie-Sophie"), column(ps.executeQuery(), "FULL_NAME"));
            }
        }
    }

    @Test
    void metadataAndAClientsCatalogueQueryReadTheDictionary() throws Exception {
        try (FdbcConnection c = connect(Tier.PROFESSIONAL); Statement st = c.createStatement()) {
            DatabaseMetaData md = c.getMetaData();
            assertEquals(List.of("FUSION"), column(md.getSchemas(), "TABLE_SCHEM"));
            ResultSet tables = md.getTables(null, "FUSION", "PER%", new String[] {"TABLE", "VIEW", "SYNONYM"});
            List<String> found = new ArrayList<>();
            while (tables.next()) {
                found.add(tables.getString("TABLE_NAME") + " " + tables.getString("TABLE_TYPE"));
            }
            // PER% matches both tables and the view, in name order, each with its type.
            assertEquals(List.of("PER_ALL_PEOPLE_F TABLE", "PER_PERSON_NAMES_F TABLE", "PER_PERSON_NAMES_F_V VIEW"), found);
            ResultSet columns = md.getColumns(null, "FUSION", "PER_ALL_PEOPLE_F", "%");
            assertTrue(columns.next());
            assertEquals("PERSON_ID NUMBER NO", columns.getString("COLUMN_NAME") + " " + columns.getString("TYPE_NAME")
                    + " " + columns.getString("IS_NULLABLE"));
            // The first column was read above, so the five left plus one make six.
            assertEquals(6, 1 + column(columns, "COLUMN_NAME").size());

            List<String> listed = column(st.executeQuery("SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES\n"
                    + " WHERE TABLE_SCHEMA = 'FUSION' AND TABLE_TYPE = 'BASE TABLE' ORDER BY TABLE_NAME"), "TABLE_NAME");
            // Sorted here, so the check does not rest on the order returned. BASE TABLE leaves the
            // view out.
            listed.sort(null);
            assertEquals(List.of("PER_ALL_PEOPLE_F", "PER_PERSON_NAMES_F"), listed);
        }
    }
    /**
     * Joins the first column of every row with "|".
     */
    static String one(Statement st, String sql) throws Exception {
        List<String> cells = new ArrayList<>();
        try (ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                cells.add(rs.getString(1));
            }
        }
        return String.join("|", cells);
    }

    /**
     * Returns the error code executeQuery was refused with.
     */
    static int refused(Statement st, String sql) {
        return assertThrows(SQLException.class, () -> st.executeQuery(sql)).getErrorCode();
    }

    @Test
    void historyAndSavedQueryCommandsAndTheVirtualTablesServicesSchemasAndSupport() throws Exception {
        String people = "select person_number from per_all_people_f order by 1";
        try (FdbcConnection c = connect(Tier.STANDARD); Statement st = c.createStatement()) {
            assertEquals(5, column(st.executeQuery(people), "PERSON_NUMBER").size());
            // One query was run, so history lists the single entry with id 1.
            assertEquals("1", one(st, "show history"));
            assertTrue(column(st.executeQuery("SHOW HISTORY;"), "QUERY").contains(people));
            assertTrue(one(st, "save query people").startsWith("Saved the last query you ran as \"people\"."));
            assertEquals("people", one(st, "SHOW QUERIES"));
            // Runs the saved statement. The doubled space after RUN is accepted.
            assertEquals("1001|1002|1003|1004|1005", one(st, "run  query people"));
            assertEquals(people, one(st, "SHOW QUERY people"));
            assertEquals("Renamed \"people\" to \"staff\".", one(st, "RENAME QUERY people TO staff"));
            // Saves history entry 1 under the name first.
            assertTrue(one(st, "SAVE HISTORY 1 AS first").startsWith("Saved query 1 as \"first\"."));
            assertTrue(one(st, "PUBLISH QUERY staff").startsWith("Published \"staff\"."));
            // SHOW VERSIONS is newest first, and the first word of CHANGE is each version's
            // origin.
            assertEquals(List.of("publish", "rename", "save"),
                    column(st.executeQuery("SHOW VERSIONS staff"), "CHANGE").stream().map(v -> v.split(" ")[0]).toList());
            assertEquals("Deleted the saved query \"first\".", one(st, "REMOVE QUERY first"));

            // The schema prefix is accepted. Only the two queries are listed, the first run and
            // RUN QUERY, each with 5 rows.
            assertEquals(List.of("5", "5"), column(st.executeQuery("SELECT * FROM fusion.FDBC_HISTORY"), "ROWS"));
            // first was removed, so only staff is left, published.
            assertEquals(List.of("published"), column(st.executeQuery("select * from FDBC_QUERIES"), "NOTE"));
            assertEquals("Forgot 2 remembered queries.", one(st, "CLEAR HISTORY"));

            // The connection's STANDARD licence is refused the services schema with 6022.
            assertEquals(6022, refused(st, "select * from SERVICES_FSCM.invoices"));
            // SERVICE and SUPPORT ask the licence of the machine, which holds none.
            assertEquals(6021, refused(st, "SERVICE"));
            // SUPPORT is refused with 7011.
            assertEquals(7011, refused(st, "SUPPORT"));
        }
    }

    @Test
    void aFailedQueryIsRememberedAndFreeKeepsNoSavedQueries() throws Exception {
        try (FdbcConnection c = connect(Tier.FREE); Statement st = c.createStatement()) {
            refused(st, "select * from per_no_such_table");
            assertEquals(5, column(st.executeQuery("select person_id from per_all_people_f"), "PERSON_ID").size());
            try (ResultSet rs = st.executeQuery("SELECT * FROM FDBC_HISTORY")) {
                assertTrue(rs.next());
                // Newest first, so the first row is the successful query, and its CORRECTS holds
                // the failed entry's ID.
                String corrected = rs.getString("CORRECTS");
                assertTrue(rs.next());
                assertEquals("failed", rs.getString("OUTCOME"));
                assertEquals(rs.getString("ID"), corrected);
            }
            // FREE refuses both the command and FDBC_QUERIES with 2011.
            assertEquals(2011, refused(st, "SAVE QUERY mine"));
            assertEquals(2011, refused(st, "select * from fdbc_queries"));
            // On FREE, naming the QUERY column of FDBC_HISTORY is refused with 5016, while SELECT
            // * above is not.
            assertEquals(5016, refused(st, "select query from fdbc_history"));
        }
    }

    static String ask(WorksheetServer ws, String route, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(ws.url() + route));
        // GETs when there is no body and POSTs otherwise. The body is shown if the status is not
        // 200.
        HttpResponse<String> reply = HttpClient.newHttpClient().send(body == null ? request.build()
                : request.POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, reply.statusCode(), reply.body());
        return reply.body();
    }

    static List<Map<String, String>> results(WorksheetServer ws, String script, String mode, String binds) throws Exception {
        // cursor 3 sets the cursor position and maxRows 3 sets the row cap. binds is inserted as
        // raw JSON.
        return Json.objects(ask(ws, "api/run", "{\"sql\":" + Json.quote(script) + ",\"mode\":\"" + mode
                + "\",\"cursor\":3,\"maxRows\":3,\"confirmed\":true,\"binds\":" + binds + "}"), "results");
    }

    @Test
    void theWorksheetOnTheConnectionExploresAndRunsAStatementAScriptAndANamedBind() throws Exception {
        String script = "select person_number from per_all_people_f order by 1;\n"
                + "select full_name from per_person_names_f_v where person_id = :who";
        try (FdbcConnection c = connect(Tier.STANDARD)) {
            // Borrows this connection, so the worksheet cannot switch connections: canSwitch is
            // false.
            WorksheetServer ws = WorksheetServer.borrow(c, "acme", script);
            try {
                Map<String, String> meta = Json.read(ask(ws, "api/meta", null));
                assertEquals("acme false " + script, meta.get("connection") + " " + meta.get("canSwitch") + " "
                        + meta.get("opening"));
                // The tier shown is the machine's, which holds no licence.
                assertEquals("NONE 0 FUSION", meta.get("tier") + " " + meta.get("rowLimit") + " " + meta.get("preferred"));

                // offset=1 skips PER_PERSON_NAMES_F, the first of the two matches, leaving one and
                // no more.
                Map<String, String> objects = Json.read(ask(ws, "api/objects?schema=FUSION&like=per*names&offset=1", null));
                assertEquals("[{\"name\":\"PER_PERSON_NAMES_F_V\",\"type\":\"VIEW\"}] false 1",
                        objects.get("objects") + " " + objects.get("more") + " " + objects.get("count"));
                List<Map<String, String>> columns = Json.objects("{\"c\":"
                        + ask(ws, "api/columns?schema=FUSION&table=PER_ALL_PEOPLE_F", null) + "}", "c");
                assertEquals(6, columns.size());
                // The fifth column, START_DATE, is the one nullable DATE.
                assertEquals("{name=START_DATE, type=DATE, nullable=true}", columns.get(4).toString());

                Map<String, String> first = results(ws, script, "statement", "[]").get(0);
                // The cursor falls in the first statement, and its five rows are cut to the three
                // of maxRows.
                assertEquals("[[\"1001\"],[\"1002\"],[\"1003\"]] 3 true", first.get("rows") + " "
                        + first.get("rowCount") + " " + first.get("truncated"));
                // A bind sent without a kind is answered with needsBinds naming it, and nothing is
                // run.
                assertEquals("{\"needsBinds\":[\"who\"]}", ask(ws, "api/run", "{\"sql\":" + Json.quote(script)
                        + ",\"mode\":\"script\",\"binds\":[{\"name\":\"who\",\"value\":\"1\"}]}"));
                List<Map<String, String>> both = results(ws, script, "script",
                        "[{\"name\":\"who\",\"kind\":\"NUMBER\",\"value\":\"300000002\"}]");
                // Script mode gives one result per statement.
                assertEquals(2, both.size());
                assertEquals("[[\"Turing, Alan Mathison\"]]", both.get(1).get("rows"));
                assertEquals("[{\"name\":\"FULL_NAME\",\"type\":\"VARCHAR\"}]", both.get(1).get("columns"));
            } finally {
                ws.stop();
            }
        }
    }
}
