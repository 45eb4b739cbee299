package com.seldetra.fusion.bip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.seldetra.fusion.CatalogCache;
import com.seldetra.fusion.RowCursor;
import com.seldetra.fusion.account.FusionAccount;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.sql.SQLException;
import java.sql.SQLInvalidAuthorizationSpecException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The BI Publisher backend against the stand-in, built as FdbcDriver builds it once the licence
 * check has passed. Each pod of the stand-in keeps its own catalog: acme-dev1 is installed only by
 * the first test, acme-test is never installed.
 */
class BipBackendTest {

    static final String POD = "acme.fa.us2.oraclecloud.com";
    static final String NAMES = "select n.person_name_id, n.full_name from per_person_names_f n";

    /** A client that notes the calls it makes. */
    static final class Noting extends BiCatalogClient {
        /**
         * A synchronized list, so calls noted from other threads are not lost.
         */
        final List<String> calls = Collections.synchronizedList(new ArrayList<>());

        Noting(String host, String user, String password) {
            // No account: this client signs in by password.
            super(host, user, password, null);
        }

        @Override public BiResponse runQuery(String path, String sql, String format) throws IOException {
            calls.add("run");
            return super.runQuery(path, sql, format);
        }

        @Override public BiResponse downloadReportDataChunk(String id, long begin, long size) throws IOException {
            calls.add("chunk");
            return super.downloadReportDataChunk(id, begin, size);
        }

        @Override public BiResponse createFolder(String path) throws IOException {
            // Folder and object paths are noted so the install order can be checked.
            calls.add(path);
            return super.createFolder(path);
        }

        @Override public BiResponse uploadObject(String path, String type, String zip) throws IOException {
            calls.add(path);
            return super.uploadObject(path, type, zip);
        }
    }

    /** A client answering from a script instead of the stand-in: "" is success, other text a fault saying it. */
    static final class Scripted extends BiCatalogClient {
        private final ArrayDeque<String> faults;

        Scripted(String... faults) {
            super(POD, "FUSION.AUTHOR", "Author#2024", null);
            this.faults = new ArrayDeque<>(List.of(faults));
        }

        private BiResponse next() {
            // remove() throws once the script is used up, so an unexpected call fails the test.
            String fault = faults.remove();
            return fault.isEmpty() ? new BiResponse(200, "<done/>")
                    : new BiResponse(500, "<Envelope><Body><Fault><faultstring>" + fault + "</faultstring></Fault></Body></Envelope>");
        }

        @Override public BiResponse runQuery(String path, String sql, String format) { return next(); }
        @Override public BiResponse createFolder(String path) { return next(); }
        @Override public BiResponse uploadObject(String path, String type, String zip) { return next(); }
    }

    @BeforeAll
    static void standIn() throws Exception {
        // Started once for the class. Pods keep their catalogs between tests, so order within a
        // pod matters.
        standin.StandIn.start();
    }

    static BipBackend author() throws SQLException {
        BipBackend backend = new BipBackend(new BiCatalogClient(POD, "FUSION.AUTHOR", "Author#2024", null));
        // open() installs the report where it is missing, so later tests on POD find it in place.
        backend.open();
        return backend;
    }

    static List<String> rows(RowCursor cursor) throws SQLException {
        List<String> rows = new ArrayList<>();
        // The cursor is closed even when reading fails.
        try (cursor) {
            while (cursor.next()) {
                List<String> row = new ArrayList<>();
                // Columns are numbered from 1, as in JDBC.
                for (int i = 1; i <= cursor.columns().size(); i++) {
                    row.add(cursor.value(i));
                }
                rows.add(String.join("|", row));
            }
        }
        return rows;
    }

    @Test
    void openInstallsTheReportOnAFreshPodAndThenFindsItUsable() throws Exception {
        Noting client = new Noting("acme-dev1.fa.us2.oraclecloud.com", "FUSION.AUTHOR", "Author#2024");
        new BipBackend(client).open();
        // On a fresh pod the first run fails, so open() makes the folder, uploads the data model
        // and then the report, and runs again.
        assertEquals(List.of("run", "/Custom/FenveNex", "/Custom/FenveNex/FENVENEX_GENERIC_QUERY_DM.xdm",
                "/Custom/FenveNex/Data Query.xdo", "run"), client.calls);

        client.calls.clear();
        BipBackend again = new BipBackend(client);
        again.open();
        assertTrue(again.isOpen());
        // Once installed, opening only runs the probe.
        assertEquals(List.of("run"), client.calls);
    }

    @Test
    void aQueryAnswersTheRowsTheDatabaseComputesAndAFailureItsMessage() throws Exception {
        BipBackend backend = author();
        RowCursor cursor = backend.query("select p.person_number, n.last_name, 6 * 7 as answer from per_all_people_f p"
                + " join per_person_names_f n on n.person_id = p.person_id"
                + " where n.name_type = 'GLOBAL' and p.person_number < '1003' order by 1");
        assertEquals(List.of("PERSON_NUMBER", "LAST_NAME", "ANSWER"), cursor.columns());
        assertEquals(List.of("1001|Lovelace|42", "1002|Turing|42"), rows(cursor));

        SQLException failed = assertThrows(SQLException.class, () -> backend.query("select * from no_such_table"));
        // The database's own message reaches the SQLException.
        assertTrue(failed.getMessage().contains("NO_SUCH_TABLE"), failed.getMessage());
    }

    @Test
    void aResultLargerThanOneChunkComesWhole() throws Exception {
        // Makes sure the report exists on POD, since this client is never opened.
        author();
        // 100-byte chunks force the result to come in several pieces. The property is JVM-wide,
        // hence the finally.
        System.setProperty("fdbc.chunk.bytes", "100");
        Noting client = new Noting(POD, "FUSION.AUTHOR", "Author#2024");
        try {
            BipBackend backend = new BipBackend(client);
            List<String> rows = rows(backend.query(NAMES + " order by 1"));
            assertEquals(6, rows.size());
            assertEquals("300000106|Ramanujan, Srinivasa", rows.get(5));
        } finally {
            System.clearProperty("fdbc.chunk.bytes");
        }
        // More than three chunk downloads shows the result really was split.
        assertTrue(Collections.frequency(client.calls, "chunk") > 3, client.calls.toString());
    }

    @Test
    void aChunkQueryAnswersTheRowsOfThePlainOneInBuckets() throws Exception {
        BipBackend backend = author();
        List<String> plain = rows(backend.query(NAMES));
        Noting client = new Noting(POD, "FUSION.AUTHOR", "Author#2024");
        BipBackend chunked = new BipBackend(client);
        RowCursor cursor = chunked.query("select /*CHUNK n.person_name_id 2*/ n.person_name_id, n.full_name from per_person_names_f n");
        assertEquals(List.of("PERSON_NAME_ID", "FULL_NAME"), cursor.columns());
        List<String> bucketed = rows(cursor);
        // Buckets can arrive in any order, so both lists are sorted before comparing.
        Collections.sort(plain);
        Collections.sort(bucketed);
        assertEquals(plain, bucketed);
        // the probe, then a wave of five buckets of which the fourth is the first empty one
        assertEquals(6, Collections.frequency(client.calls, "run"));
    }

    @Test
    void aWrongPasswordIs28000AndAUserWhoMayNotInstallIs42501() {
        // A wrong password surfaces as SQLInvalidAuthorizationSpecException with SQLState 28000.
        SQLException wrong = assertThrows(SQLException.class,
                () -> new BipBackend(new BiCatalogClient(POD, "FUSION.AUTHOR", "wrong", null)).open());
        assertInstanceOf(SQLInvalidAuthorizationSpecException.class, wrong);
        assertEquals("28000", wrong.getSQLState());

        // This pod has no report, and a viewer may not install one.
        SQLException viewer = assertThrows(SQLException.class, () -> new BipBackend(
                new BiCatalogClient("acme-test.fa.us2.oraclecloud.com", "FUSION.VIEWER", "Viewer#2024", null)).open());
        assertEquals("42501", viewer.getSQLState());
        assertTrue(viewer.getMessage().contains("FDBC-3002"), viewer.getMessage());
    }

    @Test
    void theCatalogCacheKeepsACatalogueResultAndReadsItBack() throws Exception {
        String sql = "select owner, table_name from all_tables where owner = 'FUSION' order by 2";
        // keep() passes the rows through while storing them, and read() gives them back with their
        // columns.
        List<String> kept = rows(CatalogCache.keep(POD, sql, author().query(sql)));
        assertEquals(List.of("FUSION|PER_ALL_PEOPLE_F", "FUSION|PER_PERSON_NAMES_F"), kept);
        RowCursor read = CatalogCache.read(POD, sql);
        assertEquals(List.of("OWNER", "TABLE_NAME"), read.columns());
        assertEquals(kept, rows(read));
    }

    @Test
    void theInstallGoesOnOverWhatExistsButNotOverWhatIsMissingAndQueryFaultsKeepTheirStates() throws Exception {
        String missing = "User FUSION.AUTHOR does not have permission to run the report";
        // Five entries: a failed probe, then a folder that already exists, which the install takes
        // as done, two uploads and a good probe.
        BipBackend over = new BipBackend(new Scripted(missing, "Folder already exists: /Custom/FenveNex", "", "", ""));
        over.open();
        assertTrue(over.isOpen());
        SQLException gone = assertThrows(SQLException.class,
                () -> new BipBackend(new Scripted(missing, "", "Folder not found: /Custom/FenveNex")).open());
        assertEquals("08001", gone.getSQLState());

        // The leading success is used before the first fault. Each later query then takes one
        // fault: missing report 5012, bad credentials 28000, security violation 42501.
        BipBackend backend = new BipBackend(new Scripted("", missing, "Invalid username or Password", "Security violation"));
        assertEquals(5012, assertThrows(SQLException.class, () -> backend.query("select 1 from dual")).getErrorCode());
        assertEquals("28000", assertThrows(SQLException.class, () -> backend.query("select 1 from dual")).getSQLState());
        assertEquals("42501", assertThrows(SQLException.class, () -> backend.query("select 1 from dual")).getSQLState());
    }

    @Test
    void aCertificateSignsInWhereItIsRegisteredOnlyAndInstallsNothingWithoutAPassword(@TempDir Path dir) throws Exception {
        String store = dir.resolve("pod.p12").toString();
        // Valid for 2 days. Output goes to the console.
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "pod", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=acme",
                "-storetype", "PKCS12", "-keystore", store, "-storepass", "changeit").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(store))) {
            keys.load(in, "changeit".toCharArray());
        }
        String cert = pem("CERTIFICATE", keys.getCertificate("pod").getEncoded());
        for (String pod : new String[] {POD, "acme-test.fa.us2.oraclecloud.com"}) {
            // Registers the certificate for both pods in a certificates directory beside the trust
            // store named by javax.net.ssl.trustStore.
            Path registered = Path.of(System.getProperty("javax.net.ssl.trustStore")).resolveSibling("certificates").resolve(pod);
            Files.createDirectories(registered);
            Files.writeString(registered.resolve("FenveNex.pem"), cert);
        }
        Base64.Encoder base64 = Base64.getMimeEncoder();
        // Certificate and key are PEM base-64 encoded once more, as the licence service sends
        // them.
        FusionAccount account = new FusionAccount("ACME", POD, base64.encodeToString(cert.getBytes(StandardCharsets.UTF_8)),
                base64.encodeToString(pem("PRIVATE KEY", keys.getKey("pod", "changeit".toCharArray()).getEncoded())
                        .getBytes(StandardCharsets.UTF_8)), base64.encodeToString("fp".getBytes(StandardCharsets.UTF_8)), "uuid-1");

        // Installs the report on POD by password first, so the certificate sign-in below finds it.
        author();
        BiCatalogClient client = new BiCatalogClient(POD, "FUSION.AUTHOR", null, account);
        // A null password means signing in with the account's certificate.
        assertEquals(List.of("1"), rows(new BipBackend(client).query("select 1 from dual")));

        // Registered, but the report is missing, and without a password it cannot be installed.
        SQLException install = assertThrows(SQLException.class, () -> new BipBackend(
                new BiCatalogClient("acme-test.fa.us2.oraclecloud.com", "FUSION.AUTHOR", null, account)).open());
        assertTrue(install.getMessage().contains("FDBC-3008"), install.getMessage());

        SQLException elsewhere = assertThrows(SQLException.class, () -> new BipBackend(
                new BiCatalogClient("acme-dev1.fa.us2.oraclecloud.com", "FUSION.AUTHOR", null, account)).open());
        // No certificate is registered for this pod, so sign-in is refused with 28000 and
        // FDBC-3009.
        assertEquals("28000", elsewhere.getSQLState());
        assertTrue(elsewhere.getMessage().contains("FDBC-3009"), elsewhere.getMessage());
    }

    /**
     * MIME base64 breaks lines, as PEM does.
     */
    static String pem(String type, byte[] der) {
        return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder().encodeToString(der) + "\n-----END " + type + "-----\n";
    }
}
