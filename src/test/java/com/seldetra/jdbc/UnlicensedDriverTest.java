package com.seldetra.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.seldetra.cli.CliBridgeAccess;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The driver through DriverManager on a machine with no licence, as a client tool uses it. */
class UnlicensedDriverTest {

    /**
     * The pod the tests connect to. It becomes the host in the reported metadata URL.
     */
    static final String POD = "acme.fa.us2.oraclecloud.com";

    @TempDir
    Path dir;

    /**
     * Each test reads and saves in its own empty directory, so no token or saved connection from
     * the machine or another test is seen. The property is cleared afterwards.
     */
    @BeforeEach
    void ownConfigDirectory() {
        System.setProperty("fdbc.config.dir", dir.toString());
    }

    @AfterEach
    void forget() {
        System.clearProperty("fdbc.config.dir");
    }

    static Properties user(String user, String password) {
        Properties p = new Properties();
        p.setProperty("user", user);
        p.setProperty("password", password);
        return p;
    }

    /** The PROPERTY/VALUE rows of a driver command. */
    static Map<String, String> report(Statement st, String command) throws SQLException {
        Map<String, String> rows = new LinkedHashMap<>();
        try (ResultSet rs = st.executeQuery(command)) {
            assertEquals("PROPERTY", rs.getMetaData().getColumnLabel(1));
            while (rs.next()) {
                rows.put(rs.getString("PROPERTY"), rs.getString(2));
            }
        }
        return rows;
    }

    @Test
    void anUnlicensedConnectionAnswersDriverCommandsAndRefusesSql() throws Exception {
        // There is no token in the test directory, so the connection opens as registration-only
        // instead of failing.
        try (Connection c = DriverManager.getConnection("jdbc:seldetra:@" + POD, user("FUSION.AUTHOR", "Author#2024"));
             Statement st = c.createStatement()) {
            assertTrue(assertInstanceOf(FdbcConnection.class, c).isRegistrationOnly());
            assertEquals("NONE", report(st, "show license").get("Tier"));
            // A trailing semicolon is accepted.
            assertTrue(report(st, "SHOW VERSION;").get("Driver").startsWith("Fusion DB Connect 7.1"));
            Map<String, String> help = report(st, "help");
            // HELP lists 23 commands, so adding or removing a command changes this count.
            assertEquals(23, help.size(), help.keySet().toString());
            assertTrue(help.containsKey("LOOKUP ERROR <code>"));
            // LOOKUP ERROR accepts the code with its FDBC- prefix.
            assertEquals("28000", report(st, "LOOKUP ERROR FDBC-2005").get("SQLState"));

            // Ordinary SQL is refused with 2001 and SQLState 28000.
            SQLException refused = assertThrows(SQLException.class,
                    () -> st.executeQuery("select person_number from per_all_people_f"));
            assertEquals(2001, refused.getErrorCode());
            assertEquals("28000", refused.getSQLState());

            // Its metadata has nothing to read and says so with empty lists.
            DatabaseMetaData md = c.getMetaData();
            // The reported URL is the chooser's URL form with the pod as host, not the URL used to
            // connect.
            assertEquals("jdbc:jtds:sybase://" + POD, md.getURL());
            assertEquals("FUSION.AUTHOR", md.getUserName());
            assertFalse(md.getTables(null, null, "%", null).next());
        }
    }

    @Test
    void theChooserListsSavedConnectionsAndASavedNameConnectsAsThatConnection() throws Exception {
        // Saved into the test directory. The second connection has no password.
        CliBridgeAccess.save("prod", POD, "FUSION.VIEWER", "Viewer#2024");
        CliBridgeAccess.save("test", "acme-test.fa.us2.oraclecloud.com", "FUSION.AUTHOR", null);
        // The chooser answers the database-listing query with the saved names in name order. Any
        // other SQL gets 08004.
        try (Connection c = DriverManager.getConnection("jdbc:jtds:sybase://localhost:5000/-- not selected --",
                user("anyone", ""));
             Statement st = c.createStatement()) {
            assertTrue(((FdbcConnection) c).isChoosing());
            assertEquals(List.of("prod", "test"), LicensedConnectionTest.column(
                    st.executeQuery("select name from master..sysdatabases order by name"), "NAME"));
            assertEquals("08004", assertThrows(SQLException.class, () -> st.executeQuery("select 1 from dual")).getSQLState());
        }

        // Naming a saved connection connects to its pod as its saved user. The user passed here is
        // not the one reported.
        try (Connection c = DriverManager.getConnection("jdbc:jtds:sybase://localhost:5000/prod", user("anyone", ""))) {
            assertTrue(((FdbcConnection) c).isRegistrationOnly());
            assertEquals(POD, ((FdbcConnection) c).host());
            assertEquals("FUSION.VIEWER", c.getMetaData().getUserName());
        }
        // An unknown name gives 08001, and the message lists what is saved on this machine.
        SQLException unknown = assertThrows(SQLException.class,
                () -> DriverManager.getConnection("jdbc:jtds:sybase://localhost:5000/stage", user("anyone", "")));
        assertEquals("08001", unknown.getSQLState());
        assertTrue(unknown.getMessage().contains("Saved on this machine: prod, test"), unknown.getMessage());
    }
}
