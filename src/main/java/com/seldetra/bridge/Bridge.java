/*
 * Runs a JSON-lines request loop: it reads one request per line from stdin and writes every reply
 * and event as one JSON line on a private stdout stream. The main thread parses each line with
 * Wire.read and handles shutdown and cancel itself. It hands every other op to a single daemon
 * worker thread, so those ops run one at a time in arrival order. The worker and the reading
 * thread share the volatile connection, the registrationOnly flag and the running statement, which
 * is published so cancel can reach it. All output goes through send under writeLock, and each line
 * carries the request id it answers.
 */
package com.seldetra.bridge;

import com.seldetra.FdbcConstants;
import com.seldetra.cli.CliBridgeAccess;
import com.seldetra.core.ui.Notice;
import com.seldetra.fusion.auth.OAuthConfig;
import com.seldetra.fusion.auth.OAuthSession;
import com.seldetra.jdbc.FdbcConnection;
import com.seldetra.license.LicenseManager;
import com.seldetra.license.MachineFingerprint;
import com.seldetra.license.PodFamily;
import com.seldetra.license.Registration;
import com.seldetra.support.SupportClient;
import com.seldetra.support.SupportServer;
import com.seldetra.support.SupportSession;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The bridge's one-connection JSON-lines loop.
 *
 * <p>stdout carries the protocol and is owned entirely by this class. Anything
 * else that would write to stdout is routed to stderr at startup.
 */
public final class Bridge {

    /**
     * Rows per "rows" line for query and emit. A result of 1,234 rows goes out as lines of 500,
     * 500 and 234, then a "done" line.
     */
    private static final int BATCH = 500;

    /**
     * The protocol stream built in main on the raw stdout descriptor. Only send writes to it, and
     * only shutdown flushes it outside send.
     */
    private final PrintStream out;
    /** One line in flight at a time keeps events interleaving cleanly. */
    private final Object writeLock = new Object();
    /** {@code query} runs off the reading thread, so {@code cancel} can arrive. */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
        // A single named thread runs every dispatched op, so ops after a slow query wait behind it
        // in arrival order.
        Thread thread = new Thread(runnable, "fdbc-bridge-work");
        // As a daemon, this thread does not keep the JVM alive if the main thread returns while
        // abandoned work is still running.
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Holds the statement of the query in flight, or null. The worker sets it and the reading
     * thread reads it in cancel.
     */
    private final AtomicReference<Statement> running = new AtomicReference<>();
    /**
     * Written by open and closeQuietly on the worker and read by require and status. It is
     * volatile because the reading thread also reaches it through shutdown.
     */
    private volatile Connection connection;
    /**
     * Set from the driver when open succeeds and reset when the connection closes. kindOf uses it
     * to report every SQL failure as a licence problem.
     */
    private volatile boolean registrationOnly;
    /**
     * Seconds drain waits for queued and running work before shutdown goes ahead without it.
     */
    private static final int DRAIN_SECONDS = 30;

    private Bridge(PrintStream out) {
        this.out = out;
    }

    /**
     * Changes process-wide settings before anything else runs, so no library opens a window, shows
     * a notice, starts an interactive sign-in or writes into the protocol stream.
     */
    public static void main(String[] args) throws Exception {
        // Headless mode keeps AWT from trying to open a display while running as a piped child
        // process.
        System.setProperty("java.awt.headless", "true");
        // These two driver properties turn off the notice and the interactive OAuth prompt. A
        // prompt could not be answered here because stdin carries requests.
        System.setProperty(Notice.PROP_DISABLED, "true");
        System.setProperty(OAuthSession.PROP_NO_INTERACTIVE, "true");

        // Opened on FileDescriptor.out directly, so redirecting System.out on the next step does
        // not affect it. Auto-flush is off because send flushes after each whole line.
        PrintStream protocol = new PrintStream(new FileOutputStream(FileDescriptor.out), false,
                StandardCharsets.UTF_8);
        // Stray System.out output goes to stderr, so it never reaches the
        // protocol stream.
        System.setOut(System.err);

        // Control stays in run until a shutdown op arrives or stdin closes.
        new Bridge(protocol).run();
    }

    /**
     * The loop owns stdin. Any failure inside a dispatched op is caught in dispatch, so it turns
     * into an error reply instead of ending this loop.
     */
    private void run() throws Exception {
        // Reads as UTF-8 to match the UTF-8 output stream, whatever the platform default charset
        // is.
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Sends an unsolicited "ready" event with no id before reading anything, so the host knows
        // the bridge is up and which version it is.
        send(new Wire.Out(null).text("event", "ready").text("version", FdbcConstants.VERSION));

        String line;
        // Each readLine is one request. A null means stdin reached end of stream, which ends the
        // loop.
        while ((line = in.readLine()) != null) {
            // Blank lines, including whitespace-only ones, are skipped with no reply.
            if (line.isBlank()) {
                continue;
            }

            Map<String, String> message;
            try {
                // Parses the line into a flat string map. A parse failure cannot give an id, so
                // the reply below has none.
                message = Wire.read(line);
            } catch (Wire.MalformedMessage malformed) {
                // The malformed-message text goes back with kind "usage" and a null id, because
                // the request could not be read.
                send(new Wire.Out(null).text("error", malformed.getMessage()).text("kind", "usage"));
                continue;
            }

            // The id may be absent. Every reply echoes whatever came, including null.
            String id = message.get("id");
            String op = message.get("op");
            // A message without an op gets a usage error, but the loop keeps running.
            if (op == null) {
                send(error(id, "no op", "usage", null));
                continue;
            }

            // Shutdown is handled on this thread so that it waits for queued work and answers only
            // after that work's replies have been written.
            if ("shutdown".equals(op)) {
                // Running work gets a bounded wait to finish before the answer.
                drain();
                // The acknowledgement goes out after drain and before the connection is closed, so
                // the host sees it last for this session.
                send(new Wire.Out(id).bool("ok", true));
                shutdown();
                return;
            }

            // Cancel is answered immediately and never queued. Queued behind a query, it would run
            // only after that query had already finished.
            if ("cancel".equals(op)) {
                // On the reading thread deliberately: cancellation has to be
                // able to arrive while a query holds the worker.
                cancel(id);
                continue;
            }

            // Everything else is queued. A malformed or unknown op still reaches dispatch and gets
            // its usage error there.
            worker.execute(() -> dispatch(id, op, message));
        }

        // stdin closed without a shutdown.
        shutdown();
    }

    /**
     * Routes an op to its handler and turns any exception into an error reply tagged with this id.
     * A handler that fails never leaves the host without an answer.
     */
    private void dispatch(String id, String op, Map<String, String> message) {
        try {
            switch (op) {
                case "open" -> open(id, message);
                case "query" -> query(id, message);
                case "register" -> register(id, message);
                // Status needs no connection. It reports the licence and whether a connection is
                // open.
                case "status" -> send(status(id).bool("ok", true));
                case "schemas" -> schemas(id);
                case "tables" -> tables(id, message);
                case "columns" -> columns(id, message);
                case "accounts" -> accounts(id, message);
                case "support" -> support(id, message);
                case "codeinfo" -> codeinfo(id, message);
                case "activate" -> activate(id, message);
                case "upgrade" -> upgrade(id);
                case "oauth" -> oauth(id, message);
                case "pods" -> pods(id, message);
                case "connections" -> connections(id, message);
                case "close" -> closeConnection(id);
                // An unknown op is echoed in brackets. For example, "frobnicate" gives "unknown op
                // [frobnicate]" with kind "usage".
                default -> send(error(id, "unknown op [" + op + "]", "usage", null));
            }
        } catch (SQLException sql) {
            // The SQL message and SQLState go back, and kindOf decides whether the host should
            // treat the failure as licence, connection or plain SQL.
            send(error(id, sql.getMessage(), kindOf(sql), sql.getSQLState()));
        } catch (Exception bug) {
            // A bridging bug comes back as an answer the host can show, not
            // only as a stderr line.
            bug.printStackTrace(System.err);
            // String.valueOf turns a null exception message into the text "null", so the reply
            // always carries some text.
            send(error(id, String.valueOf(bug.getMessage()), "internal", null));
        }
    }

    /**
     * Replaces any current connection with a new one, built either from a saved connection name or
     * from a host and user given directly.
     */
    private void open(String id, Map<String, String> message) throws Exception {
        // Closes the old connection first. If the new one fails, the bridge is left with no
        // connection at all, not the previous one.
        closeQuietly();

        String name = message.get("connection");
        String host = message.get("host");
        String user = message.get("user");
        String password = message.get("password");

        // A connection name takes precedence over any host and user sent with it, because both are
        // overwritten from the saved entry.
        if (name != null) {
            // Saved connections come from the CLI's access layer.
            CliBridgeAccess.Saved saved = CliBridgeAccess.connection(name);
            // An unknown name ends the request with a usage error before any driver call.
            if (saved == null) {
                send(error(id, "No connection called [" + name + "].", "usage", null));
                return;
            }
            host = saved.host();
            user = saved.user();
            // An explicit password wins; otherwise the saved one is used.
            if (password == null) {
                password = saved.password();
            }
        }

        // Without a name, both host and user must have been sent. The password is optional.
        if (host == null || user == null) {
            send(error(id, "open needs a connection name, or a host and user.",
                    "usage", null));
            return;
        }

        // The password is set only when one is known. An absent password is left out of the
        // properties instead of being sent empty.
        Properties properties = new Properties();
        properties.setProperty("user", user);
        if (password != null) {
            properties.setProperty("password", password);
        }

        // CliBridgeAccess.hostOf turns the host text into the part after "jdbc:seldetra:@". A
        // failure here propagates to dispatch as an SQLException.
        connection = DriverManager.getConnection(
                "jdbc:seldetra:@" + CliBridgeAccess.hostOf(host), properties);
        // Only an FdbcConnection can report registration-only mode. Any other Connection counts as
        // a full connection.
        registrationOnly = connection instanceof FdbcConnection
                && ((FdbcConnection) connection).isRegistrationOnly();

        // A successful open answers with the full status, so the host learns its licence state in
        // the same reply.
        send(status(id).bool("ok", true));
    }

    /**
     * Builds a status line without sending it. Callers add "ok" and any extra fields before
     * sending.
     */
    private Wire.Out status(String id) {
        // The licence is read fresh on each call, so a registration or upgrade earlier in the
        // session shows up here.
        com.seldetra.license.License license = LicenseManager.current();
        Instant now = Instant.now();

        // The tier and effective tier can differ at a given moment. The row limit, REST flag and
        // warning are all judged from the effective tier at the same moment.
        Wire.Out out = new Wire.Out(id)
                .text("version", FdbcConstants.VERSION)
                .text("tier", license.tier().name())
                .text("effectiveTier", license.effectiveTier(now).name())
                .text("fingerprint", MachineFingerprint.get())
                .bool("connected", connection != null)
                .bool("registrationOnly", registrationOnly)
                // Row-limited tiers stop at 200 rows.
                .bool("rowLimited", license.effectiveTier(now).isRowLimited())
                .number("rowLimit", license.effectiveTier(now).isRowLimited() ? 200L : 0L)
                .bool("restServices", license.effectiveTier(now).allowsRestServices());
        // The expiry is added only for entitled tiers.
        if (license.tier().isEntitled()) {
            out.text("expires", license.expiresAt().toString());
        }
        // The pod appears only when the licence names one.
        if (license.pod() != null) {
            out.text("pod", license.pod());
        }
        // A legacy registration, when found, is reported alongside the status.
        String legacy = Registration.legacyFound();
        if (legacy != null) {
            out.bool("legacy", true).text("legacyUser", legacy);
        }
        // The warning is always added as a field, whatever value warning returns.
        out.text("warning", license.warning(now));
        return out;
    }

    /**
     * Runs one SQL query and streams its result as a "columns" line, zero or more "rows" lines of
     * up to BATCH rows each, and a "done" line with the row count.
     */
    private void query(String id, Map<String, String> message) throws Exception {
        // require has already sent the "Not connected" error when it returns null, so this method
        // just stops.
        Connection source = require(id);
        if (source == null) {
            return;
        }

        String sql = message.get("sql");
        if (sql == null || sql.isBlank()) {
            send(error(id, "query needs sql.", "usage", null));
            return;
        }

        // A missing, blank or unparsable maxRows becomes 0, which means no cap from the request.
        long maxRows = number(message.get("maxRows"), 0);

        // try-with-resources closes the statement even if cancel or a failure interrupts the rows.
        // The finally block then clears running.
        try (Statement statement = source.createStatement()) {
            // Published before execution, so cancel can reach a query that is
            // still inside executeQuery.
            running.set(statement);

            // A cancel that arrives during execution or fetching surfaces as an SQLException from
            // here. dispatch reports it as an ordinary error for this id.
            try (ResultSet rows = statement.executeQuery(sql)) {
                ResultSetMetaData meta = rows.getMetaData();
                // JDBC column indexes start at 1, so the loops run from 1 through columns and
                // store each value at i - 1.
                int columns = meta.getColumnCount();
                List<String> labels = new ArrayList<>(columns);
                for (int i = 1; i <= columns; i++) {
                    labels.add(meta.getColumnLabel(i));
                }
                // Columns first and on their own, so a slow query shows its
                // shape before its first row rather than after its last.
                send(new Wire.Out(id).strings("columns", labels));

                // Counts rows read, including rows still held in an unsent batch.
                long count = 0;
                List<String[]> batch = new ArrayList<>(BATCH);
                while (rows.next()) {
                    // Every value travels as a string.
                    String[] values = new String[columns];
                    for (int i = 1; i <= columns; i++) {
                        values[i - 1] = rows.getString(i);
                    }
                    batch.add(values);
                    count++;

                    // A full batch is sent and cleared before reading on, so memory holds at most
                    // BATCH rows however large the result.
                    if (batch.size() >= BATCH) {
                        send(new Wire.Out(id).rows("rows", batch, columns));
                        batch.clear();
                    }
                    // The cap is checked after the row is counted and batched. With maxRows 750,
                    // two lines of 500 and 250 go out and "done" reports 750.
                    if (maxRows > 0 && count >= maxRows) {
                        break;
                    }
                }
                if (!batch.isEmpty()) {
                    send(new Wire.Out(id).rows("rows", batch, columns));
                }

                // "capped" comes from capped(count), independently of the maxRows cap.
                send(new Wire.Out(id).bool("done", true)
                        .number("count", count)
                        .bool("capped", capped(count)));
            }
        } finally {
            // Cleared whether the query ends normally or not, so a later cancel finds no statement
            // and answers cancelled false.
            running.set(null);
        }
    }

    /** Whether this query hit the 200-row limit of a row-limited tier. */
    private boolean capped(long count) {
        // True only when the effective tier is row-limited and the count is exactly 200. A count
        // of 199 gives false, and so does 200 on a tier without a row limit.
        return LicenseManager.current().effectiveTier(Instant.now()).isRowLimited()
                && count == 200L;
    }

    /**
     * Sends the code as a "REGISTER" statement over the open connection and answers with a fresh
     * status plus the driver's reply.
     */
    private void register(String id, Map<String, String> message) throws Exception {
        Connection source = require(id);
        if (source == null) {
            return;
        }
        String code = message.get("code");
        if (code == null || code.isBlank()) {
            send(error(id, "register needs a code.", "usage", null));
            return;
        }

        // The driver's own message is passed on verbatim.
        try (Statement statement = source.createStatement();
             ResultSet result = statement.executeQuery("REGISTER " + code)) {
            // The first column of the first row is the reply. An empty result falls back to
            // "Registered.".
            String reply = result.next() ? result.getString(1) : "Registered.";
            // The status is built after registration, and reopenRequired tells the host to open
            // the connection again.
            send(status(id).bool("ok", true).text("message", reply).bool("reopenRequired", true));
        }
    }

    /**
     * Lists the schemas through the driver's metadata, with the same columns, rows and done lines
     * as a query.
     */
    private void schemas(String id) throws Exception {
        Connection source = require(id);
        if (source == null) {
            return;
        }
        emit(id, source.getMetaData().getSchemas());
    }

    private void tables(String id, Map<String, String> message) throws Exception {
        Connection source = require(id);
        if (source == null) {
            return;
        }
        // The catalog is null and the schema comes straight from the request, so under JDBC's
        // rules an absent schema is not used to filter. The table pattern defaults to "%", and
        // null types means all table types.
        emit(id, source.getMetaData().getTables(
                null, message.get("schema"), message.getOrDefault("table", "%"), null));
    }

    private void columns(String id, Map<String, String> message) throws Exception {
        Connection source = require(id);
        if (source == null) {
            return;
        }
        // The same schema and table defaults as tables, with "%" so every column of each matching
        // table is listed.
        emit(id, source.getMetaData().getColumns(
                null, message.get("schema"), message.getOrDefault("table", "%"), "%"));
    }

    /** Streams any result set in batches and closes it. */
    private void emit(String id, ResultSet rows) throws SQLException {
        // Unlike query, this stream has no maxRows, no capped flag and no entry in running, so
        // cancel cannot reach it. try (rows) closes the result set on every path.
        try (rows) {
            ResultSetMetaData meta = rows.getMetaData();
            int columns = meta.getColumnCount();
            List<String> labels = new ArrayList<>(columns);
            for (int i = 1; i <= columns; i++) {
                labels.add(meta.getColumnLabel(i));
            }
            // The column labels go out first, as they do in query, so the host handles both kinds
            // of stream the same way.
            send(new Wire.Out(id).strings("columns", labels));

            long count = 0;
            List<String[]> batch = new ArrayList<>(BATCH);
            while (rows.next()) {
                String[] values = new String[columns];
                for (int i = 1; i <= columns; i++) {
                    values[i - 1] = rows.getString(i);
                }
                batch.add(values);
                count++;
                if (batch.size() >= BATCH) {
                    send(new Wire.Out(id).rows("rows", batch, columns));
                    batch.clear();
                }
            }
            if (!batch.isEmpty()) {
                send(new Wire.Out(id).rows("rows", batch, columns));
            }
            // The final count covers every row sent.
            send(new Wire.Out(id).bool("done", true).number("count", count));
        }
    }

    /** Lists the pod hosts seen so far with their family, or syncs them. */
    private void pods(String id, Map<String, String> message) throws Exception {
        // A missing action means "list", and any other value gets a usage error.
        switch (message.getOrDefault("action", "list")) {
            case "list" -> {
                // Each host becomes one JSON object, built by hand and appended to a single array
                // string.
                List<String> hosts = com.seldetra.license.PodsSeen.hosts();
                StringBuilder json = new StringBuilder("[");
                for (int i = 0; i < hosts.size(); i++) {
                    String host = hosts.get(i);
                    if (i > 0) {
                        json.append(',');
                    }
                    // Wire.quote escapes each value. The family goes through String.valueOf, so an
                    // unknown family appears as the text "null", not as JSON null.
                    json.append('{')
                            .append("\"host\":").append(Wire.quote(host)).append(',')
                            .append("\"family\":").append(Wire.quote(String.valueOf(PodFamily.of(host))))
                            .append('}');
                }
                // raw puts the ready-made array into the line as it is, instead of quoting it as
                // text.
                send(new Wire.Out(id).bool("ok", true).raw("pods", json.append(']').toString()));
            }
            case "sync" -> {
                // Load the driver before the registry is refreshed.
                DriverManager.getDrivers();
                // The OAuth refresh runs before the licence sync. Its count goes out as oauthPods,
                // next to the size of the pod list seen after the sync.
                int oauthPods = OAuthSession.refreshRegistry();
                com.seldetra.license.LicenseManager.Sync outcome =
                        com.seldetra.license.LicenseManager.syncNow();
                // "ok" comes from the sync outcome, not from whether this request was accepted.
                // The sync message goes out as a one-element string list.
                send(new Wire.Out(id).bool("ok", outcome.ok())
                        .number("pods", com.seldetra.license.PodsSeen.hosts().size())
                        .number("oauthPods", oauthPods)
                        .strings("message", List.of(outcome.message())));
            }
            default -> send(error(id, "pods takes list or sync.", "usage", null));
        }
    }

    /** Activates a code, for the family of the given host when one is given. */
    private void activate(String id, Map<String, String> message) throws Exception {
        // A missing code or host reads as an empty string, and surrounding whitespace is trimmed
        // from both.
        String code = message.getOrDefault("code", "").trim();
        String pod = message.getOrDefault("host", "").trim();
        // An empty code answers ok false with a message, not a usage error, so the host can show
        // it as a form reply.
        if (code.isEmpty()) {
            send(new Wire.Out(id).bool("ok", false).text("message", "No activation code was given."));
            return;
        }
        try {
            // An empty host passes a null family, so the registration is not tied to a family.
            String text = Registration.register(code, pod.isEmpty() ? null : PodFamily.of(pod));
            com.seldetra.license.License license = com.seldetra.license.LicenseManager.current();
            // The licence is read again after registering, so the reply shows the tier, pod and
            // expiry that the registration produced.
            send(new Wire.Out(id).bool("ok", true).text("message", text)
                    .text("tier", String.valueOf(license.tier()))
                    .text("pod", license.pod())
                    .text("expires", license.expiresAt() == null ? null : String.valueOf(license.expiresAt())));
        } catch (SQLException refused) {
            // A refused code comes back as ok false with the refusal message, not through
            // dispatch's error path.
            send(new Wire.Out(id).bool("ok", false).text("message", refused.getMessage()));
        }
    }

    /** The device-code OAuth sign-in over the wire: begin, then poll. */
    private void oauth(String id, Map<String, String> message) throws Exception {
        // String.valueOf turns a missing action into the text "null", which falls to the default
        // branch as an unknown action.
        String action = String.valueOf(message.get("action"));
        try {
            switch (action) {
                case "begin" -> {
                    // begin returns the device and user codes and the verification address. The
                    // host shows these, then calls poll at the interval given.
                    OAuthSession.Pending pending = OAuthSession.beginSignIn(message.get("host"), message.get("user"));
                    send(new Wire.Out(id).bool("ok", true)
                            .text("deviceCode", pending.deviceCode)
                            .text("userCode", pending.userCode)
                            .text("verificationUri", pending.verificationUri)
                            .number("interval", pending.intervalSeconds)
                            .text("domain", pending.domain)
                            .text("scope", pending.scope));
                }
                case "poll" -> {
                    // Poll takes the device code from begin, with the same host and user.
                    Instant refreshExpires = OAuthSession.pollSignIn(message.get("host"), message.get("user"), message.get("deviceCode"));
                    // null from the poll is "still waiting", which is an
                    // answer with false in it rather than a failure.
                    send(new Wire.Out(id).bool("ok", true).bool("done", refreshExpires != null)
                            .text("expiresAt", refreshExpires == null ? null : refreshExpires.toString()));
                }
                default -> send(error(id, "unknown oauth action [" + action + "]", "usage", null));
            }
        } catch (IOException transport) {
            // The error code names the step. For example, a transport failure while polling gives
            // "oauth_poll_failed", with the IOException message.
            send(new Wire.Out(id).bool("ok", false).text("error", "oauth_" + action + "_failed").text("message", transport.getMessage()));
        }
    }

    /** Upgrades the registration and reports the resulting licence. */
    private void upgrade(String id) throws Exception {
        // Upgrades the current registration and answers with the banner and the licence that
        // results.
        try {
            com.seldetra.license.License license = Registration.upgradeNow();
            // The banner comes from Registration.takeBanner, read after upgradeNow has returned.
            send(new Wire.Out(id).bool("ok", true).text("message", Registration.takeBanner())
                    .text("tier", String.valueOf(license.tier())).text("pod", license.pod())
                    .text("expires", license.expiresAt() == null ? null : String.valueOf(license.expiresAt())));
        } catch (SQLException refused) {
            // A refusal answers ok false with the "upgrade_refused" error and the driver's
            // message.
            send(new Wire.Out(id).bool("ok", false).text("error", "upgrade_refused").text("message", refused.getMessage()));
        }
    }

    /**
     * Looks up an activation code without activating it and passes back what the activation client
     * reports, field by field.
     */
    private void codeinfo(String id, Map<String, String> message) throws Exception {
        String code = message.getOrDefault("code", "").trim();
        if (code.isEmpty()) {
            send(new Wire.Out(id).bool("ok", false).text("message", "No activation code was given."));
            return;
        }
        // Any failure other than the fields it reports propagates to dispatch as an internal or
        // SQL error.
        com.seldetra.license.ActivationClient.Information info = com.seldetra.license.ActivationClient.information(code);
        Wire.Out out = new Wire.Out(id)
                .bool("ok", info.ok)
                .text("summary", info.summary())
                .text("status", info.state)
                .bool("activatable", info.activatable)
                .text("tier", info.tier)
                .bool("podRequired", info.podRequired)
                .text("pod", info.pod)
                .bool("restServices", info.restServices)
                .bool("support", info.support)
                .text("expiresAt", info.expiresAt)
                .bool("versionSupported", info.versionSupported)
                .number("seatsTotal", info.seatsTotal)
                .number("seatsInUse", info.seatsInUse)
                .number("seatsAvailable", info.seatsAvailable)
                .text("masked", info.masked)
                .text("message", info.message)
                .text("error", info.error);
        // rowLimit is added only when the lookup returned one. The host can then tell "no limit
        // reported" apart from a numeric value.
        if (info.rowLimit != null) {
            out.number("rowLimit", info.rowLimit.intValue());
        }
        send(out);
    }

    /**
     * Turns an account certificate's expiry into a calendar date in the system time zone. When no
     * expiry can be read it returns null, which Wire.quote then receives.
     */
    private static String expiryOf(com.seldetra.fusion.account.FusionAccount account) {
        Instant when = com.seldetra.fusion.account.CertificateLife.expiryOf(account.publicCert());
        // The date is the local date of the expiry instant, so the same instant can print as a
        // different day in another time zone.
        return when == null ? null : java.time.LocalDate.ofInstant(when, java.time.ZoneId.systemDefault()).toString();
    }

    /**
     * Lists the accounts that AccountDirectory.all finds for the current licence and the stored
     * licence data, each with its host, family, short name and certificate expiry date.
     */
    private void accounts(String id, Map<String, String> message) throws Exception {
        // Load the driver before the directory is read.
        DriverManager.getDrivers();
        com.seldetra.license.License license = com.seldetra.license.LicenseManager.current();

        StringBuilder json = new StringBuilder("[");
        int i = 0;
        // Each account becomes one hand-built JSON object. String.valueOf means a null host or
        // short name appears as the text "null".
        for (com.seldetra.fusion.account.FusionAccount account
                : com.seldetra.fusion.account.AccountDirectory.all(license, com.seldetra.license.LicenseStore.read())) {
            // i++ > 0 is false only for the first account, so commas go between objects and never
            // before the first.
            if (i++ > 0) {
                json.append(',');
            }
            json.append('{')
                    .append("\"host\":").append(Wire.quote(String.valueOf(account.host()))).append(',')
                    .append("\"family\":").append(Wire.quote(String.valueOf(PodFamily.of(account.host())))).append(',')
                    .append("\"shortName\":").append(Wire.quote(String.valueOf(account.shortName()))).append(',')
                    .append("\"certExpires\":").append(Wire.quote(expiryOf(account)))
                    .append('}');
        }
        // entitled reports whether the licence tier allows JWT authentication, alongside the list,
        // which may be empty.
        send(new Wire.Out(id).bool("ok", true)
                .bool("entitled", license.tier().allowsJwtAuth())
                .raw("accounts", json.append(']').toString()));
    }

    /** The support actions: balance, list, get, raise, reply, priority and close. */
    private void support(String id, Map<String, String> message) throws Exception {
        // The driver is loaded before any support call, as it is for accounts.
        DriverManager.getDrivers();
        // A missing action means "balance". Each branch answers ok true, and a refusal from the
        // support service is caught once below for all of them.
        String action = message.getOrDefault("action", "balance");
        try {
            switch (action) {
                case "balance" -> {
                    // balance is called with true here and with false before raise and reply. The
                    // flag is what SupportSession receives.
                    SupportClient.Balance balance =
                            SupportSession.balance(true);
                    send(new Wire.Out(id).bool("ok", true)
                            .text("tier", balance.tier)
                            .bool("canRaise", balance.canRaise)
                            .number("priorityRemaining", balance.priorityRemaining)
                            .text("priorityResetsAt", balance.priorityResetsAt)
                            .number("openCount", balance.openCount)
                            .number("awaitingYouCount", balance.awaitingYouCount)
                            .number("maxFileBytes", balance.maxFileBytes)
                            .number("maxFiles", balance.maxFiles));
                }
                case "list" -> {
                    // The offset is parsed as a long and cast to int. A missing or unparsable
                    // offset starts at 0, and each page asks for 25 entries.
                    int offset = (int) number(message.get("offset"), 0);
                    SupportClient.Listing listing =
                            SupportSession.run(client -> client.list(25, offset));
                    StringBuilder json = new StringBuilder("[");
                    for (int j = 0; j < listing.tickets.size(); j++) {
                        SupportClient.Summary ticket = listing.tickets.get(j);
                        // j == 0 adds no leading comma. priority and awaitingYou go in unquoted,
                        // as JSON booleans.
                        json.append(j == 0 ? "" : ",").append('{')
                                .append("\"ticketId\":").append(Wire.quote(ticket.ticketId)).append(',')
                                .append("\"ticketNumber\":").append(Wire.quote(ticket.ticketNumber)).append(',')
                                .append("\"subject\":").append(Wire.quote(ticket.subject)).append(',')
                                .append("\"state\":").append(Wire.quote(ticket.state)).append(',')
                                .append("\"priority\":").append(ticket.priority).append(',')
                                .append("\"awaitingYou\":").append(ticket.awaitingYou).append(',')
                                .append("\"lastActivityAt\":").append(Wire.quote(String.valueOf(ticket.lastActivityAt)))
                                .append('}');
                    }
                    // more tells the host whether another page exists beyond this offset.
                    send(new Wire.Out(id).bool("ok", true)
                            .raw("tickets", json.append(']').toString())
                            .number("openCount", listing.openCount)
                            .number("awaitingYouCount", listing.awaitingYouCount)
                            .bool("more", listing.more));
                }
                case "get" -> {
                    String ticketId = message.get("ticketId");
                    SupportClient.Ticket ticket =
                            SupportSession.run(client -> client.get(ticketId));
                    StringBuilder messages = new StringBuilder("[");
                    for (int j = 0; j < ticket.messages.size(); j++) {
                        SupportClient.Message entry = ticket.messages.get(j);
                        messages.append(j == 0 ? "" : ",").append('{')
                                .append("\"at\":").append(Wire.quote(String.valueOf(entry.at))).append(',')
                                .append("\"from\":").append(Wire.quote(entry.from)).append(',')
                                .append("\"author\":").append(Wire.quote(entry.author)).append(',')
                                .append("\"text\":").append(Wire.quote(entry.text))
                                .append('}');
                    }
                    // Attachments are built the same way as messages. The byte size is written
                    // unquoted as a number.
                    StringBuilder files = new StringBuilder("[");
                    for (int j = 0; j < ticket.attachments.size(); j++) {
                        SupportClient.Attachment attachment = ticket.attachments.get(j);
                        files.append(j == 0 ? "" : ",").append('{')
                                .append("\"filename\":").append(Wire.quote(attachment.filename)).append(',')
                                .append("\"bytes\":").append(attachment.bytes).append(',')
                                .append("\"openUrl\":").append(Wire.quote(attachment.openUrl))
                                .append('}');
                    }
                    // The raised time goes through String.valueOf, so a missing time appears as
                    // "null".
                    send(new Wire.Out(id).bool("ok", true)
                            .text("ticketId", ticket.summary.ticketId)
                            .text("ticketNumber", ticket.summary.ticketNumber)
                            .text("subject", ticket.summary.subject)
                            .text("state", ticket.summary.state)
                            .bool("priority", ticket.summary.priority)
                            .text("raisedAt", String.valueOf(ticket.summary.raisedAt))
                            .text("body", ticket.body)
                            .text("portalUrl", ticket.portalUrl)
                            .raw("messages", messages.append(']').toString())
                            .raw("attachments", files.append(']').toString()));
                }
                case "raise" -> {
                    SupportClient.Draft draft =
                            new SupportClient.Draft();
                    draft.subject = message.get("subject");
                    draft.body = message.get("body");
                    // Priority is on only for the text "true" in any letter case. A missing value
                    // becomes "null" and counts as false.
                    draft.priority = "true".equalsIgnoreCase(String.valueOf(message.get("priority")));
                    draft.code = message.get("code");
                    draft.pod = message.get("pod");
                    // Each named file is read in full before anything is sent, so a missing file
                    // fails the request before the support call.
                    draft.files.addAll(chosenFiles(message.get("files")));
                    // The driver's log is attached only when asked for.
                    if ("true".equalsIgnoreCase(String.valueOf(message.get("includeLog")))) {
                        // The log tail is attached only when includeLog is "true" and the tail is
                        // not empty.
                        byte[] log = SupportServer.logTail();
                        if (log.length > 0) {
                            draft.files.add(new SupportClient.File(
                                    "fdbc-driver.log", log, null));
                        }
                    }
                    // The current balance is fetched and handed to raise together with the draft.
                    SupportClient.Balance current = SupportSession.balance(false);
                    SupportClient.Raised raised =
                            SupportSession.run(client -> client.raise(draft, current));
                    // invalidate runs after each change made through the support client (raise,
                    // reply, priority and close), so a later balance call does not reuse a view
                    // from before the change.
                    SupportSession.invalidate();
                    send(new Wire.Out(id).bool("ok", true)
                            .text("ticketNumber", raised.ticketNumber)
                            .text("ticketId", raised.ticketId)
                            .number("attachmentsStored", raised.attachmentsStored)
                            .text("priorityDenied", raised.priorityDenied));
                }
                case "reply" -> {
                    String ticketId = message.get("ticketId");
                    String body = message.get("body");
                    List<SupportClient.File> files = chosenFiles(message.get("files"));
                    SupportClient.Balance current = SupportSession.balance(false);
                    SupportClient.Replied replied =
                            SupportSession.run(client -> client.reply(ticketId, body, files, current));
                    SupportSession.invalidate();
                    send(new Wire.Out(id).bool("ok", true)
                            .text("state", replied.state)
                            .number("attachmentsStored", replied.attachmentsStored)
                            .number("attachmentsFailed", replied.attachmentsFailed == null ? 0 : replied.attachmentsFailed));
                }
                case "priority" -> {
                    String ticketId = message.get("ticketId");
                    SupportClient.Priority flip =
                            SupportSession.run(client -> client.priority(ticketId));
                    SupportSession.invalidate();
                    send(new Wire.Out(id).bool("ok", true)
                            .bool("priority", flip.priority)
                            .number("priorityRemaining", flip.remaining)
                            .text("message", flip.message()));
                }
                case "close" -> {
                    String ticketId = message.get("ticketId");
                    // closedNow is whatever the client's close returns for this id.
                    boolean closedNow = SupportSession.run(client -> client.close(ticketId));
                    SupportSession.invalidate();
                    send(new Wire.Out(id).bool("ok", true).bool("closedNow", closedNow));
                }
                // An unknown support action answers ok false with "unknown_action", unlike the
                // usage errors of the other ops.
                default -> send(new Wire.Out(id).bool("ok", false)
                        .text("error", "unknown_action")
                        .text("message", "No such support action: " + action));
            }
        } catch (SupportClient.Refused refused) {
            // The service's own error code travels intact.
            send(new Wire.Out(id).bool("ok", false)
                    .text("error", refused.code)
                    .text("message", refused.getMessage())
                    .number("retryAfterSeconds", refused.retryAfterSeconds));
        }
    }

    /** Reads the files named in a newline-separated block of paths from the host. */
    private static List<SupportClient.File> chosenFiles(String block) throws Exception {
        // Splits the block on newlines, trims each path and skips blank lines, so "a.txt\n\n
        // /tmp/b.log " gives two files, named a.txt and b.log. Any read failure propagates to
        // dispatch as an internal error.
        List<SupportClient.File> chosen = new ArrayList<>();
        if (block == null || block.isBlank()) {
            return chosen;
        }
        for (String path : block.split("\n")) {
            if (path.isBlank()) {
                continue;
            }
            Path file = Path.of(path.trim());
            chosen.add(new SupportClient.File(
                    String.valueOf(file.getFileName()), Files.readAllBytes(file), null));
        }
        return chosen;
    }

    private void connections(String id, Map<String, String> message) throws Exception {
        // Manages the saved connections: list, add, remove and choosing the default. A missing
        // action means "list".
        switch (message.getOrDefault("action", "list")) {
            case "list" -> {
                List<String> names = CliBridgeAccess.names();
                String preferred = CliBridgeAccess.preferred();
                Wire.Out out = new Wire.Out(id).bool("ok", true).strings("names", names);
                // The preferred name goes out as "default", alongside the plain list of names.
                out.text("default", preferred);
                // Each saved connection, with whether an OAuth client id is
                // known for its host.
                StringBuilder json = new StringBuilder("[");
                // Each name is looked up again to get its host and user. The oauth flag shows
                // whether a client id is known for that host, and isDefault shows whether it
                // matches the preferred name.
                for (int i = 0; i < names.size(); i++) {
                    CliBridgeAccess.Saved saved = CliBridgeAccess.connection(names.get(i));
                    if (i > 0) {
                        json.append(',');
                    }
                    json.append('{')
                            .append("\"name\":").append(Wire.quote(names.get(i))).append(',')
                            .append("\"host\":").append(Wire.quote(String.valueOf(saved.host()))).append(',')
                            .append("\"user\":").append(Wire.quote(String.valueOf(saved.user()))).append(',')
                            .append("\"oauth\":").append(OAuthConfig.clientIdKnown(String.valueOf(saved.host()))).append(',')
                            .append("\"isDefault\":").append(names.get(i).equals(preferred))
                            .append('}');
                }
                send(out.raw("connections", json.append(']').toString()));
            }
            case "add" -> {
                // All four fields are passed straight through. Checking them is left to
                // CliBridgeAccess.save.
                CliBridgeAccess.save(message.get("name"), message.get("host"),
                        message.get("user"), message.get("password"));
                send(new Wire.Out(id).bool("ok", true));
            }
            // ok carries the result of remove, so removing an unknown name can answer ok false.
            case "remove" -> send(new Wire.Out(id).bool("ok", CliBridgeAccess.remove(message.get("name"))));
            case "default" -> {
                // The preferred name is passed straight through, and the answer is always ok true
                // once it returns.
                CliBridgeAccess.prefer(message.get("name"));
                send(new Wire.Out(id).bool("ok", true));
            }
            default -> send(error(id, "connections takes list, add, remove or default.",
                    "usage", null));
        }
    }

    /**
     * Runs on the reading thread while the worker may be inside query. It answers the cancel
     * request itself, and the query's own reply ends with an error or its normal "done" line.
     */
    private void cancel(String id) {
        // This is a snapshot of the statement. If the query finishes before the next step, cancel
        // is called on a statement that has already run.
        Statement statement = running.get();
        try {
            if (statement != null) {
                statement.cancel();
            }
        } catch (SQLException cancelFailure) {
            // A failed cancel is only logged.
            System.err.println("cancel failed: " + cancelFailure);
        }
        // cancelled reports whether a statement was in flight when cancel was asked for, not
        // whether the query actually stopped.
        send(new Wire.Out(id).bool("ok", true).bool("cancelled", statement != null));
    }

    /**
     * Returns the current connection, or sends a usage error and returns null. Callers only need
     * to check for null.
     */
    private Connection require(String id) {
        // The volatile field is read once, so the check and the returned value are the same
        // connection even if closeQuietly runs in between.
        Connection source = connection;
        if (source == null) {
            send(error(id, "Not connected. Send open first.", "usage", null));
        }
        return source;
    }

    /**
     * The answer is ok true even when no connection was open.
     */
    private void closeConnection(String id) {
        closeQuietly();
        send(new Wire.Out(id).bool("ok", true));
    }

    /**
     * Clears the shared state before closing, so other readers see no connection while close is
     * still running.
     */
    private void closeQuietly() {
        Connection source = this.connection;
        this.connection = null;
        // The registration-only flag is reset with the connection, so kindOf stops reporting SQL
        // errors as licence errors once nothing is open.
        registrationOnly = false;
        if (source == null) {
            return;
        }
        try {
            source.close();
        } catch (SQLException closeFailure) {
            // Only logged; the host cannot act on it.
            System.err.println("close failed: " + closeFailure);
        }
    }

    /** Waits up to DRAIN_SECONDS for running work to finish. */
    private void drain() {
        // After shutdown the worker accepts no new ops, but it still runs every op already queued.
        worker.shutdown();
        try {
            // A timeout only logs the fact. The waiting thread goes on, and later steps cut the
            // work off.
            if (!worker.awaitTermination(DRAIN_SECONDS, TimeUnit.SECONDS)) {
                System.err.println("shutdown: work still running after " + DRAIN_SECONDS
                        + "s; abandoning it");
            }
        } catch (InterruptedException interrupted) {
            // The interrupt flag is set again so the caller can still see the interruption.
            Thread.currentThread().interrupt();
        }
    }

    private void shutdown() {
        // On the shutdown op, drain has already run once before the acknowledgement. When stdin
        // closes, this is the first wait.
        drain();
        // Interrupts any work still running after the wait and drops whatever is still queued.
        worker.shutdownNow();
        // The connection is closed after the worker has been stopped.
        closeQuietly();
        // Pushes out anything still buffered on the protocol stream before the process ends.
        out.flush();
    }

    /** License is told apart from SQL so the host can render guidance instead. */
    private String kindOf(SQLException sql) {
        // While the connection is registration-only, every SQL failure counts as a licence
        // failure. Otherwise SQLState 28000 alone marks one.
        if (registrationOnly || "28000".equals(sql.getSQLState())) {
            return "license";
        }
        // A SQLState in class 08, such as 08001, gives "connect". A null state or any other class,
        // such as 42000, gives "sql".
        String state = sql.getSQLState();
        if (state != null && state.startsWith("08")) {
            return "connect";
        }
        return "sql";
    }

    private Wire.Out error(String id, String message, String kind, String sqlState) {
        // A null message becomes "unknown failure", so an error line always has some error text.
        return new Wire.Out(id)
                .text("error", message == null ? "unknown failure" : message)
                .text("kind", kind)
                .text("sqlState", sqlState);
    }

    private void send(Wire.Out line) {
        synchronized (writeLock) {
            // Each message is written and flushed as one whole line.
            out.print(line);
            out.print('\n');
            // Flushing each line is needed because the stream was opened without auto-flush.
            // Otherwise a reply could sit in the buffer while the host waits.
            out.flush();
        }
    }

    private static long number(String text, long fallback) {
        // Null, blank and unparsable text all give the fallback. For example, " 42 " gives 42,
        // while "4.2" or "abc" give the fallback.
        if (text == null || text.isBlank()) {
            return fallback;
        }
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }
}
