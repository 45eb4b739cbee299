package standin;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.format.DateTimeFormatter;

/**
 * Stand-in for the Oracle database of a Fusion pod, as BI Publisher reaches it: an in-memory H2 database in
 * Oracle mode, seeded from seed.sql (stubs/servers) with a few Fusion tables, the Oracle dictionary views and
 * the BI Publisher users. A query runs as the seed's read-only user FUSION_READ, as the uploaded data model
 * runs it, and is answered as that data model answers: ROWSET/ROW XML with upper-case column tags and null
 * columns left out, or one row of ERROR_CODE and ERROR_MESSAGE when the statement fails.
 */
final class FusionDatabase {

    private static final String URL = "jdbc:h2:mem:standin-fusion";
    private static final String READER = URL + ";SCHEMA=FUSION;SCHEMA_SEARCH_PATH=FUSION,SYS";
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'+00:00'");

    /** A BI Publisher user who signed in; catalogWrite is the BI Author right to change the catalog. */
    record User(String name, boolean catalogWrite) { }

    private final Connection admin;

    FusionDatabase() throws SQLException {
        admin = DriverManager.getConnection(URL + ";MODE=Oracle;DB_CLOSE_DELAY=-1", "SA", "");
        try (Statement st = admin.createStatement()) {
            st.execute("RUNSCRIPT FROM 'classpath:/seed.sql'");
        }
    }

    /** A connection of its own to the database, as its administrator: the REST services' ({@link FusionRest}, {@link Docs}). */
    Connection open() throws SQLException {
        return DriverManager.getConnection(URL, "SA", "");
    }

    /** The user these credentials sign in, or null when the name or the password is wrong. */
    synchronized User signIn(String name, String password) throws SQLException {
        try (PreparedStatement ps = admin.prepareStatement(
                "SELECT USER_NAME, CATALOG_WRITE FROM STANDIN.BIP_USERS WHERE USER_NAME = UPPER(?) AND PASSWORD = ?")) {
            ps.setString(1, name);
            ps.setString(2, password);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? new User(rs.getString(1), "Y".equals(rs.getString(2))) : null;
            }
        }
    }

    /** Runs one query and gives the report output. */
    byte[] rowset(String sql) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ROWSET>");
        int rows = xml.length();
        try (Connection c = DriverManager.getConnection(READER, "FUSION_READ", "fusion_read");
             Statement st = c.createStatement();
             ResultSet rs = st.executeQuery(oracleDivision(sql))) {
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                xml.append("<ROW>");
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    String value = value(rs, i, md.getColumnType(i));
                    if (value != null) {
                        element(xml, md.getColumnLabel(i), value);
                    }
                }
                xml.append("</ROW>");
            }
        } catch (SQLException e) {
            xml.setLength(rows);
            String message = e instanceof org.h2.jdbc.JdbcException h2 ? h2.getOriginalMessage() : e.getMessage();
            xml.append("<ROW>");
            element(xml, "ERROR_CODE", String.valueOf(-e.getErrorCode()));
            element(xml, "ERROR_MESSAGE", message);
            xml.append("</ROW>");
        }
        return xml.append("</ROWSET>\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Dates as BI Publisher writes them; everything else as text. */
    private static String value(ResultSet rs, int i, int type) throws SQLException {
        if (type == Types.DATE || type == Types.TIMESTAMP) {
            java.sql.Timestamp t = rs.getTimestamp(i);
            return t == null ? null : DATE.format(t.toLocalDateTime());
        }
        return rs.getString(i);
    }

    /** Appends {@code <NAME>text</NAME>}, the name upper-cased and made a valid XML name. */
    private static void element(StringBuilder xml, String label, String text) {
        String tag = label.toUpperCase().replaceAll("[^A-Z0-9_.\\-]", "_");
        if (!Character.isLetter(tag.charAt(0)) && tag.charAt(0) != '_') {
            tag = "_" + tag;
        }
        xml.append('<').append(tag).append('>').append(escape(text)).append("</").append(tag).append('>');
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Oracle divides numbers exactly, H2 truncates an integer divided by an integer (as in the drivers' chunk
     * query, {@code CEIL(rank() OVER(...) / 100)}), so a divisor written as an integer literal is made a decimal
     * one. Quoted text is left as it is.
     */
    static String oracleDivision(String sql) {
        String[] parts = sql.split("'", -1);
        for (int i = 0; i < parts.length; i += 2) {
            parts[i] = parts[i].replaceAll("(?<![*/])/(\\s*)(\\d+)(?![\\d.])", "/$1$2.0");
        }
        return String.join("'", parts);
    }
}
