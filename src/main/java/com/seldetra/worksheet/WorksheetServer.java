package com.seldetra.worksheet;

import com.seldetra.cli.CliBridgeAccess;
import com.seldetra.core.http.ConsoleServer;
import com.seldetra.core.log.FdbcLog;
import com.seldetra.core.sql.Statements;
import com.seldetra.core.util.Json;
import com.seldetra.dialect.NamedBinds;
import com.seldetra.license.License;
import com.seldetra.license.LicenseManager;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The worksheet: a schema explorer walked one page at a time, a statement box,
 * and results.
 *
 * It is a console server like the rest, built on {@link ConsoleServer}. Every
 * explorer page is asked of the database, the number of rows returned is
 * limited, and a running statement can be cancelled. Requests run one at a
 * time on the session.
 */
public final class WorksheetServer extends ConsoleServer {

    /** Rows returned per statement unless the page asks otherwise. */
    static final int DEFAULT_MAX_ROWS = 500;
    /**
     * Upper bound on the rows a page may ask for; requests above it are lowered to it.
     */
    static final int LIMIT_MAX_ROWS = 50_000;

    /** Tables a single explorer page can show. */
    static final int MAX_OBJECTS = 100_000;

    /** The schemas the explorer points at. */
    static final List<String> SCHEMAS =
            List.of("FUSION", "FUSION_DYNAMIC", "FUSION_GRC", "FUSION_SEED", "FUSION_SETUP");

    private static final Logger WORKSHEET_LOG = FdbcLog.of(WorksheetServer.class);

    /**
     * Guards the session: two statements must never interleave, and a switch
     * between connections must not race with either.
     */
    private final Object lock = new Object();

    /** The connection currently in use. */
    private volatile Connection connection;

    /** The saved connection in use, and what a switch reports. */
    private volatile String name;

    /**
     * Whether the worksheet opened the connection and owns it. A connection
     * handed in is not closed here, and is not replaceable here either.
     */
    private final boolean owned;

    /** Script opened when the worksheet starts. */
    private final String opening;

    /** The statement in flight, so a Stop click can reach it. */
    private volatile Statement running;

    /**
     * Stores the state only; the listener starts in start or borrow through begin().
     */
    private WorksheetServer(Connection connection, String name, boolean owned,
            String opening) throws IOException {
        this.connection = connection;
        this.name = name;
        this.owned = owned;
        this.opening = opening == null ? "" : opening;
    }

    /** Starts a worksheet that owns the connection from now on. */
    public static WorksheetServer start(Connection connection, String name,
            String opening) throws IOException {
        WorksheetServer server = new WorksheetServer(connection, name, true, opening);
        server.begin();
        return server;
    }

    /**
     * Starts a worksheet on a connection owned by someone else. The worksheet
     * never closes it.
     */
    public static WorksheetServer borrow(Connection connection, String name,
            String opening) throws IOException {
        WorksheetServer server = new WorksheetServer(connection, name, false, opening);
        server.begin();
        return server;
    }

    @Override
    protected String indexAsset() {
        return "worksheet.html";
    }

    @Override
    protected String description() {
        return "query worksheet";
    }

    @Override
    protected boolean handle(String path, HttpExchange request) throws Exception {
        switch (path) {
            case "/api/meta" -> meta(request);
            case "/api/objects" -> objects(request);
            case "/api/columns" -> columns(request);
            case "/api/run" -> run(request);
            case "/api/connect" -> connect(request);
            case "/api/cancel" -> cancel(request);
            default -> {
                return false;
            }
        }
        return true;
    }

    /** What the page needs before it can draw anything. */
    private void meta(HttpExchange request) throws Exception {
        License license = LicenseManager.current();
        // The row limit reported is 200 on a row-limited tier and 0 otherwise, with 0 standing for
        // none; with no licence it is 0.
        int rowLimit = license != null
                && license.effectiveTier(Instant.now()).isRowLimited() ? 200 : 0;
        json(request, HttpURLConnection.HTTP_OK, new StringBuilder(512).append('{')
                .append(Json.quote("connection")).append(':').append(Json.quote(name)).append(',')
                .append(Json.quote("canSwitch")).append(':').append(owned).append(',')
                .append(Json.quote("connections")).append(':').append(array(saved())).append(',')
                .append(Json.quote("opening")).append(':')
                .append(Json.quote(opening)).append(',')
                .append(Json.quote("maxRows")).append(':').append(DEFAULT_MAX_ROWS).append(',')
                .append(Json.quote("maxObjects")).append(':').append(MAX_OBJECTS).append(',')
                .append(Json.quote("tier")).append(':')
                .append(Json.quote(license == null ? "NONE"
                        : license.effectiveTier(Instant.now()).name())).append(',')
                .append(Json.quote("rowLimit")).append(':').append(rowLimit).append(',')
                .append(Json.quote("schemas")).append(':').append(array(SCHEMAS)).append(',')
                .append(Json.quote("preferred")).append(':').append(Json.quote(SCHEMAS.get(0)))
                .append('}').toString());
    }

    /** The saved connections the page can switch to. */
    private static List<String> saved() {
        try {
            return CliBridgeAccess.names();
        } catch (Exception e) {
            WORKSHEET_LOG.log(Level.FINE, "no saved connections to offer", e);
            return List.of();
        }
    }

    /**
     * Brings another saved connection under the worksheet: opened before the
     * old one is closed, so a connection that will not open leaves the
     * worksheet on the one it has. Only a worksheet that owns its connection
     * may do this.
     */
    private void connect(HttpExchange request) throws Exception {
        // A missing name reads as empty, which finds no saved connection and is reported as such.
        String chosen = Json.read(read(request)).getOrDefault("name", "");
        // A borrowed session belongs to its owner, so switching, which closes the old connection,
        // is refused.
        if (!owned) {
            json(request, HttpURLConnection.HTTP_OK, said("This worksheet is using a connection"
                    + " it was given, so it cannot switch. Open a worksheet from"
                    + " FDBC Administration or the command line to choose a connection."));
            return;
        }
        CliBridgeAccess.Saved selected;
        try {
            selected = CliBridgeAccess.connection(chosen);
        } catch (Exception e) {
            json(request, HttpURLConnection.HTTP_OK, said("Could not read the saved connections: " + e.getMessage()));
            return;
        }
        if (selected == null) {
            json(request, HttpURLConnection.HTTP_OK, said("There is no connection called " + chosen + "."));
            return;
        }
        Connection opened;
        try {
            Properties credentials = new Properties();
            credentials.setProperty("user", String.valueOf(selected.user()));
            if (selected.password() != null) {
                credentials.setProperty("password", selected.password());
            }
            // The new connection is opened outside the lock, so a slow or failing open does not
            // block statements on the current one.
            opened = DriverManager.getConnection("jdbc:seldetra:@" + selected.host(),
                    credentials);
        } catch (SQLException e) {
            json(request, HttpURLConnection.HTTP_OK, said(chosen + " did not open: " + e.getMessage()));
            return;
        }
        Connection old;
        // The swap happens under the lock so no statement or explorer page sees a half-switched
        // connection or name.
        synchronized (lock) {
            old = connection;
            connection = opened;
            name = chosen;
        }
        try {
            // Closed only after the swap and outside the lock; a statement using it has finished,
            // since it held the lock.
            old.close();
        } catch (SQLException e) {
            // The connection is already replaced; nothing useful remains.
        }
        json(request, HttpURLConnection.HTTP_OK,
                "{" + Json.quote("ok") + ":true," + Json.quote("connection") + ":"
                        + Json.quote(chosen) + "}");
    }

    private static String said(String message) {
        return "{" + Json.quote("ok") + ":false," + Json.quote("message") + ":"
                + Json.quote(message) + "}";
    }

    /** One page of the explorer. */
    private void objects(HttpExchange request) throws Exception {
        String schema = param(request, "schema");
        String like = param(request, "like");
        // A negative or unparseable offset is treated as 0.
        int offset = Math.max(0, number(param(request, "offset"), 0));
        // The filter matches anywhere in the name, and * works as a wildcard: "emp*x" becomes
        // "%EMP%X%". A blank filter matches every name.
        String pattern = like == null || like.isBlank() ? "%"
                : "%" + like.trim().toUpperCase(Locale.ROOT).replace('*', '%') + "%";
        String[] types = {"TABLE", "VIEW", "SYNONYM"};

        StringBuilder objects = new StringBuilder(8192).append('[');
        int shown = 0;
        boolean more = false;
        synchronized (lock) {
            try (ResultSet tables = connection.getMetaData()
                    .getTables(null, schema, pattern, types)) {
                // The metadata result set has no offset, so each later page costs a walk over all
                // earlier rows.
                for (int skipped = 0; skipped < offset && tables.next(); skipped++) {
                    // Walked past, not held: this is how every later page is reached.
                }
                while (tables.next()) {
                    // One row past the limit is read only to learn that more exist; it is not
                    // shown.
                    if (shown == MAX_OBJECTS) {
                        more = true;
                        break;
                    }
                    if (shown > 0) {
                        objects.append(',');
                    }
                    objects.append('{')
                            .append(Json.quote("name")).append(':')
                            .append(Json.quote(tables.getString("TABLE_NAME"))).append(',')
                            .append(Json.quote("type")).append(':')
                            .append(Json.quote(tables.getString("TABLE_TYPE")))
                            .append('}');
                    shown++;
                }
            }
        }
        objects.append(']');
        json(request, HttpURLConnection.HTTP_OK, "{"
                + Json.quote("objects") + ":" + objects + ","
                + Json.quote("more") + ":" + more + ","
                + Json.quote("offset") + ":" + offset + ","
                + Json.quote("count") + ":" + shown + "}");
    }

    /** Columns of one table. */
    private void columns(HttpExchange request) throws Exception {
        String schema = param(request, "schema");
        String table = param(request, "table");
        StringBuilder out = new StringBuilder(1024).append('[');
        boolean first = true;
        synchronized (lock) {
            try (ResultSet cols = connection.getMetaData().getColumns(null, schema, table, "%")) {
                while (cols.next()) {
                    if (!first) {
                        out.append(',');
                    }
                    first = false;
                    out.append('{')
                            .append(Json.quote("name")).append(':')
                            .append(Json.quote(cols.getString("COLUMN_NAME"))).append(',')
                            .append(Json.quote("type")).append(':')
                            .append(Json.quote(cols.getString("TYPE_NAME"))).append(',')
                            .append(Json.quote("nullable")).append(':')
                            .append("YES".equals(cols.getString("IS_NULLABLE")))
                            .append('}');
                }
            }
        }
        json(request, HttpURLConnection.HTTP_OK, out.append(']').toString());
    }

    /**
     * Runs the statement under the cursor, or every statement in the editor.
     *
     * Until the page confirms, a statement carrying named binds does not run:
     * the answer names the binds and sends no rows. Confirmed, any bind still
     * without a value is named the same way; otherwise the values are written
     * into the text as literals before it runs.
     */
    private void run(HttpExchange request) throws Exception {
        String body = read(request);
        Map<String, String> form = Json.read(body);
        String sql = form.getOrDefault("sql", "");
        String mode = form.getOrDefault("mode", "statement");
        int cursor = number(form.get("cursor"), 0);
        // Clamped to 1..LIMIT_MAX_ROWS; a missing or unparseable value gives DEFAULT_MAX_ROWS.
        int maxRows = Math.min(LIMIT_MAX_ROWS, Math.max(1, number(form.get("maxRows"), DEFAULT_MAX_ROWS)));

        List<Statements.Span> spans = new ArrayList<>();
        if ("script".equals(mode)) {
            spans.addAll(Statements.all(sql));
        } else {
            Statements.Span chosen = Statements.at(sql, cursor);
            if (chosen != null) {
                spans.add(chosen);
            }
        }
        // An empty editor, or a cursor outside any statement, returns no results rather than an
        // error.
        if (spans.isEmpty()) {
            json(request, HttpURLConnection.HTTP_OK, "{" + Json.quote("results") + ":[]}");
            return;
        }

        Map<String, String> binds;
        try {
            binds = literals(body);
        } catch (IllegalArgumentException e) {
            // A malformed bind value is reported to the page, not run.
            json(request, HttpURLConnection.HTTP_OK, "{" + Json.quote("bindError") + ":"
                    + Json.quote(e.getMessage()) + "}");
            return;
        }
        boolean confirmed = Boolean.parseBoolean(form.getOrDefault("confirmed", "false"));
        // Unconfirmed, every bind name is reported even if it has a value, so the page always asks
        // before a bound statement runs.
        List<String> missing = confirmed ? missing(spans, binds) : all(spans);
        if (!missing.isEmpty()) {
            StringBuilder asked = new StringBuilder("{")
                    .append(Json.quote("needsBinds")).append(":[");
            for (int i = 0; i < missing.size(); i++) {
                if (i > 0) {
                    asked.append(',');
                }
                asked.append(Json.quote(missing.get(i)));
            }
            json(request, HttpURLConnection.HTTP_OK, asked.append("]}").toString());
            return;
        }

        StringBuilder out = new StringBuilder(4096)
                .append('{').append(Json.quote("results")).append(":[");
        for (int i = 0; i < spans.size(); i++) {
            if (i > 0) {
                out.append(',');
            }
            // Each statement runs on its own; an error in one is recorded in its result and the
            // rest still run.
            out.append(one(NamedBinds.fill(spans.get(i).sql, binds), maxRows));
        }
        json(request, HttpURLConnection.HTTP_OK, out.append("]}").toString());
    }

    /** Every bind name in the spans, each once. */
    private static List<String> all(List<Statements.Span> spans) {
        // With no values known, every bind name counts as missing.
        return missing(spans, Map.of());
    }

    /** The bind names the spans use that have no value yet. */
    private static List<String> missing(List<Statements.Span> spans, Map<String, String> binds) {
        List<String> out = new ArrayList<>();
        for (Statements.Span span : spans) {
            for (String name : NamedBinds.namesIn(span.sql)) {
                // Order of first appearance is kept, and a name used in several spans is listed
                // once.
                if (!binds.containsKey(name) && !out.contains(name)) {
                    out.add(name);
                }
            }
        }
        return out;
    }

    /**
     * The values the form holds, turned into SQL literals keyed by name.
     *
     * The kind decides the quoting; an unknown kind is treated as text.
     *
     * @throws IllegalArgumentException naming the bind whose value does not
     *         fit its kind
     */
    private static Map<String, String> literals(String body) throws Exception {
        Map<String, String> out = new LinkedHashMap<>();
        for (Map<String, String> bind : Json.objects(body, "binds")) {
            String name = bind.get("name");
            // Entries without a name are skipped rather than rejected.
            if (name == null || name.isBlank()) {
                continue;
            }
            NamedBinds.Kind kind;
            try {
                kind = NamedBinds.Kind.valueOf(
                        String.valueOf(bind.getOrDefault("kind", "TEXT"))
                                .toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException unknown) {
                // An unknown or missing kind falls back to TEXT instead of failing the request.
                kind = NamedBinds.Kind.TEXT;
            }
            try {
                out.put(name, NamedBinds.literal(kind, bind.get("value")));
            } catch (IllegalArgumentException malformed) {
                // The bind name is prefixed so the page can show which value is malformed.
                throw new IllegalArgumentException(name + ": " + malformed.getMessage());
            }
        }
        return out;
    }

    /**
     * Runs one statement under the lock and returns one JSON result object; a SQL error becomes an
     * "error" field rather than an exception.
     */
    private String one(String sql, int maxRows) {
        long started = System.currentTimeMillis();
        StringBuilder out = new StringBuilder(2048)
                .append('{').append(Json.quote("sql")).append(':').append(Json.quote(sql)).append(',');
        synchronized (lock) {
            try (Statement statement = connection.createStatement()) {
                // Published before execution so cancel, which takes no lock, can reach the
                // statement while this thread holds the lock.
                running = statement;
                // One extra row is allowed so grid can tell that the result was cut at maxRows.
                statement.setMaxRows(maxRows + 1);
                try (ResultSet rows = statement.executeQuery(sql)) {
                    out.append(grid(rows, maxRows));
                }
            } catch (SQLException e) {
                // The error result carries the same fields as a successful one, with empty columns
                // and rows, so the page reads both alike.
                out.append(Json.quote("error")).append(':').append(Json.quote(message(e))).append(',')
                        .append(Json.quote("columns")).append(":[],")
                        .append(Json.quote("rows")).append(":[],")
                        .append(Json.quote("rowCount")).append(":0,")
                        .append(Json.quote("truncated")).append(":false,");
            } finally {
                // Cleared in finally so a later Stop click never cancels a finished statement.
                running = null;
            }
        }
        return out.append(Json.quote("elapsedMs")).append(':')
                .append(System.currentTimeMillis() - started).append('}').toString();
    }

    /**
     * Returns the columns, rows, rowCount and truncated fields, each followed by a comma, for one
     * to close with elapsedMs.
     */
    private static String grid(ResultSet rows, int maxRows) throws SQLException {
        ResultSetMetaData meta = rows.getMetaData();
        int width = meta.getColumnCount();
        StringBuilder out = new StringBuilder(4096);
        out.append(Json.quote("columns")).append(":[");
        for (int c = 1; c <= width; c++) {
            if (c > 1) {
                out.append(',');
            }
            out.append('{').append(Json.quote("name")).append(':')
                    .append(Json.quote(meta.getColumnLabel(c))).append(',')
                    .append(Json.quote("type")).append(':')
                    .append(Json.quote(meta.getColumnTypeName(c))).append('}');
        }
        out.append("],");

        out.append(Json.quote("rows")).append(":[");
        int fetched = 0;
        boolean truncated = false;
        while (rows.next()) {
            // Reaching row maxRows + 1 marks the result truncated; that row is not included.
            if (fetched == maxRows) {
                truncated = true;
                break;
            }
            if (fetched > 0) {
                out.append(',');
            }
            out.append('[');
            for (int c = 1; c <= width; c++) {
                if (c > 1) {
                    out.append(',');
                }
                String cell = rows.getString(c);
                // SQL NULL is written as JSON null, distinct from an empty string.
                out.append(rows.wasNull() || cell == null ? "null" : Json.quote(cell));
            }
            out.append(']');
            fetched++;
        }
        out.append("],")
                .append(Json.quote("rowCount")).append(':').append(fetched).append(',')
                .append(Json.quote("truncated")).append(':').append(truncated).append(',');
        return out.toString();
    }

    /**
     * Asks the database to stop the statement in flight.
     */
    private void cancel(HttpExchange request) throws IOException {
        // Read once without the lock, which one holds while the statement runs; it may already be
        // null by now, and is then reported as nothing running.
        Statement current = running;
        String answer;
        if (current == null) {
            answer = "Nothing is running.";
        } else {
            try {
                current.cancel();
                answer = "Asked the server to stop.";
            } catch (Exception unsupported) {
                answer = "This connection cannot cancel a running statement.";
            }
        }
        json(request, HttpURLConnection.HTTP_OK, "{" + Json.quote("message") + ":" + Json.quote(answer) + "}");
    }

    @Override
    public void stop() {
        // The listener stops first, so no new request reaches the connection as it closes.
        super.stop();
        if (!owned) {
            // Someone else's session: left open for its owner to close.
            return;
        }
        try {
            connection.close();
        } catch (SQLException ignored) {
            // Stopping is best-effort.
        }
    }

    /** A list of names as a JSON array of strings. */
    private static String array(List<String> items) {
        StringBuilder out = new StringBuilder(256).append('[');
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) {
                out.append(',');
            }
            out.append(Json.quote(items.get(i)));
        }
        return out.append(']').toString();
    }

    private static int number(String raw, int fallback) {
        try {
            // Null or unparseable input gives the fallback; surrounding spaces are allowed.
            return raw == null ? fallback : Integer.parseInt(raw.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static String message(SQLException e) {
        String text = e.getMessage();
        // Falls back to toString when the driver gives no message, so the page never shows an
        // empty error.
        return text == null || text.isBlank() ? e.toString() : text;
    }
}
