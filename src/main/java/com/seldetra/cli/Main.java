package com.seldetra.cli;

import com.seldetra.FdbcConstants;
import com.seldetra.core.err.FdbcError;
import com.seldetra.core.ui.ConnectionPicker;
import com.seldetra.core.ui.Notice;
import com.seldetra.core.ui.ParameterPrompt;
import com.seldetra.core.url.JdbcUrlParser;
import com.seldetra.dialect.NamedBinds;
import com.seldetra.fusion.auth.OAuthConfig;
import com.seldetra.fusion.rest.ServiceCommand;
import com.seldetra.fusion.rest.ui.Browser;
import com.seldetra.jdbc.FdbcConnection;
import com.seldetra.license.License;
import com.seldetra.license.LicenseManager;
import com.seldetra.license.MachineFingerprint;
import com.seldetra.license.PodFamily;
import com.seldetra.support.SupportCommand;
import com.seldetra.worksheet.WorksheetCommand;
import com.seldetra.worksheet.WorksheetServer;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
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
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Command line front end to the driver.
 *
 * <p>Rows go to stdout; status messages and errors go to stderr.
 * {@code --password} is accepted, but warns: it is visible in the process list
 * and kept in shell history.
 */
public final class Main {

    /** Process exit codes. A scheduled job must be able to tell the cases apart. */
    static final int OK = 0;
    /** The statement was rejected. */
    static final int SQL_ERROR = 1;
    /** The command line was wrong. */
    static final int USAGE = 2;
    /** It could not connect or authenticate. */
    static final int CONNECT = 3;
    /** A licensing or authorisation failure. */
    static final int LICENSE = 4;
    /** The rows were written, but stopped at the license's row cap. */
    static final int CAPPED = 5;

    private Main() {}

    /** Whether headless mode had been requested before {@link #main} forced it. */
    private static boolean headlessWasAskedFor;

    /**
     * Forces headless mode for the process, remembering whether it had already
     * been asked for, so that windows open only where a command wants one.
     */
    public static void main(final String[] argv) {
        // Read before it is overwritten below, so wantAScreen can tell a headless request made on
        // the command line from the one this method forces.
        headlessWasAskedFor = Boolean.parseBoolean(System.getProperty("java.awt.headless"));
        // Forced before any command runs, so nothing opens a window unless a command calls
        // wantAScreen first.
        System.setProperty("java.awt.headless", "true");
        // The returned code becomes the process exit status. Exit codes from detach can also be a
        // child's own exit code, passed through unchanged.
        System.exit(run(argv));
    }

    static int run(final String[] argv) {
        Args a;
        try {
            a = Args.parse(argv);
        } catch (Args.UsageException e) {
            return fail(USAGE, e.getMessage());
        }

        final String sub = a.command();
        // No command, --help or help all print usage, and usage itself returns USAGE.
        if (sub == null || a.flag("help") || "help".equals(sub)) {
            return usage();
        }

        try {
            // Commands are matched case-insensitively, using the root locale.
            return switch (sub.toLowerCase(Locale.ROOT)) {
                case "query"      -> query(a);
                case "login"      -> login(a);
                case "register"   -> register(a);
                case "service"    -> service(a);
                case "querytool"  -> querytool(a);
                case "connection" -> connection(a);
                case "version"    -> version();
                case "lookup"     -> lookup(a);
                case "support"    -> support(a);
                default -> fail(USAGE, FdbcError.CLI_UNKNOWN_COMMAND.message(sub));
            };
        } catch (Args.UsageException e) {
            return fail(USAGE, e.getMessage());
        } catch (ConnectionStore.StoreException | com.seldetra.core.util.Secret.SecretException e) {
            return fail(USAGE, e.getMessage());
        } catch (Exception e) {
            return fail(SQL_ERROR, e.getMessage() == null ? e.toString() : e.getMessage());
        }
    }

    /** How long to wait for a launched window process before returning. */
    private static final int DETACH_GRACE_SECONDS = 3;

    /**
     * Run a window command in a JVM of its own, so the terminal gets its prompt
     * back.
     *
     * <p>The child is watched for a few seconds, so that one failing early still
     * reports its exit code and what it wrote to its log.
     */
    private static int detach(final String command, final Args a) throws Exception {
        return detach(command, a, null);
    }

    private static int detach(final String command, final Args a,
                              final String connectionName, final String... extra) throws Exception {
        // The child is started as a fresh copy of this program, so it gets the same jar or class
        // path as this process.
        final List<String> cmd = new ArrayList<>();
        cmd.add(launcher());
        final Path jar = ourJar();
        if (jar != null) {
            cmd.add("-jar");
            cmd.add(jar.toString());
        } else {
            // Running from classes rather than a jar.
            cmd.add("-cp");
            cmd.add(System.getProperty("java.class.path"));
            cmd.add(Main.class.getName());
        }
        cmd.add(command);
        cmd.addAll(List.of(extra));
        // Only these options are passed on. --password is deliberately left off the child's
        // command line, so the child finds the password by its own route, such as the environment,
        // the saved connection or the file.
        for (final String opt : new String[] { "connection", "host", "url", "user",
                                               "password-file" }) {
            if (a.has(opt)) {
                cmd.add("--" + opt);
                cmd.add(a.get(opt));
            }
        }

        // Pass on the connection the statement named, unless one was given
        // explicitly.
        if (connectionName != null && !a.has("connection") && !a.has("host") && !a.has("url")) {
            cmd.add("--connection");
            cmd.add(connectionName);
        }

        final File log = windowLog();
        // The child's stdout is discarded and its stderr goes to a log, so the child never blocks
        // on a full pipe after this process exits.
        final Process child = new ProcessBuilder(cmd)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(log)
                .start();
        // The child reads nothing from this process.
        child.getOutputStream().close();

        // A child still running after the grace period counts as a successful launch. Only one
        // that exits within it has its code and log examined.
        if (child.waitFor(DETACH_GRACE_SECONDS, java.util.concurrent.TimeUnit.SECONDS)) {
            final String said = readLog(log);
            if (child.exitValue() != 0) {
                // A non-zero exit from the child becomes this process's exit code, so it may be
                // any value rather than one of the constants above.
                return fail(child.exitValue(), said.isEmpty()
                        ? "The window could not be opened." : said);
            }
            // Pass on anything the window wrote, even when it succeeded.
            if (!said.isEmpty()) {
                System.err.println(said);
            }
            return OK;
        }
        // Any command other than these two is described as the worksheet.
        final String what = switch (command) {
            case "service" -> "REST console opening in its own window.";
            case "connection" -> "Choose a connection in the window that has opened.";
            default -> "Query worksheet opening in its own window.";
        };
        System.err.println(what);
        return OK;
    }

    /**
     * The java launcher of this process; on Windows, {@code javaw.exe} where
     * there is one, so that no console window opens with the child.
     */
    private static String launcher() {
        // The current process's own launcher path is preferred, so the child runs the same Java.
        // If that path is unknown, java.home/bin/java is used instead.
        final String java = ProcessHandle.current().info().command()
                .orElse(System.getProperty("java.home") + File.separator + "bin"
                        + File.separator + "java");
        if (System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win")) {
            // This is a plain text replacement. If the launcher path does not contain java.exe,
            // the path is unchanged and the same launcher is used.
            final Path w = Path.of(java.replace("java.exe", "javaw.exe"));
            if (Files.isExecutable(w)) {
                return w.toString();
            }
        }
        return java;
    }

    /** The jar this code was loaded from, so the child runs the same one. */
    private static Path ourJar() {
        try {
            final Path p = Path.of(Main.class.getProtectionDomain().getCodeSource()
                    .getLocation().toURI());
            // Anything that is not a .jar, such as a classes directory, returns null, so detach
            // falls back to -cp with the class path.
            return p.toString().endsWith(".jar") ? p : null;
        } catch (Exception e) {
            // Not knowing where it was loaded from falls back to the class path.
            return null;
        }
    }

    private static File windowLog() {
        final File dir = new File(System.getProperty("user.home"), FdbcConstants.CONFIG_DIR);
        // The result of mkdirs is ignored. If the directory cannot be made, starting the child
        // fails with an IOException when the log is redirected.
        dir.mkdirs();
        return new File(dir, "window-launch.log");
    }

    private static String readLog(final File f) {
        try {
            // The log is overwritten by each launch, so it only ever holds the last child's
            // stderr. A missing or unreadable log counts as saying nothing.
            return Files.readString(f.toPath()).trim();
        } catch (Exception e) {
            return "";
        }
    }

    // ---------------------------------------------------------------------
    // query
    // ---------------------------------------------------------------------

    private static int query(final Args a) throws Exception {
        final String sql = statement(a);
        if (sql.isBlank()) {
            return fail(USAGE, FdbcError.CLI_NOTHING_TO_RUN.message());
        }

        // Worksheet and service commands open a window instead of running SQL.
        if (WorksheetCommand.isWorksheetCommand(sql)) {
            return detach("querytool", a, WorksheetCommand.connectionIn(sql));
        }
        if (ServiceCommand.isServiceCommand(sql)) {
            return detach("service", a);
        }

        final Target t = target(a);
        if (t == null) {
            // target has already printed why it failed.
            return CONNECT;
        }
        final String runnable = fill(sql, t.name);
        if (runnable == null) {
            // A cancelled or impossible parameter prompt has already said so. It exits OK without
            // running anything.
            return OK;
        }

        final Path out = destination(a);
        PrintStream stdout = null;
        boolean stdoutIsAFile = false;

        try {
            try (Connection conn = connect(t)) {
                if (conn == null) {
                    return CONNECT;
                }

                // The output is opened only after the connection succeeds, so a failed connection
                // never creates or truncates the --out file.
                stdout  = output(a, out);
                stdoutIsAFile = out != null;
                final String fmt  = a.get("format", "tsv");
                final RowFormat rows = RowFormat.of(
                        fmt, stdout, !a.flag("no-header"), a.get("null", ""));
                final int max = a.getInt("max-rows", 0);

                // A table starts with a line naming what it ran against.
                if ("table".equalsIgnoreCase(fmt)) {
                    // The banner is written before the header and rows.
                    stdout.println(banner(t));
                }

                try (Statement st = conn.createStatement()) {
                    final long count;
                    // The result set is closed before finish and flush, so trailing output is
                    // written after reading stops.
                    try (ResultSet rs = st.executeQuery(runnable)) {
                        count = stream(rs, rows, max);
                    }
                    rows.finish();
                    stdout.flush();
                    // Only a file is closed here. Closing the stdout stream would close file
                    // descriptor 1 for the rest of the process.
                    if (stdoutIsAFile) {
                        // Closed before the file is handed to another program.
                        stdout.close();
                        // Set to null so the finally block does not close the stream a second
                        // time.
                        stdout = null;
                    }
                    // The file is handed on only after it is flushed and closed, so the other
                    // program sees every row.
                    hand(a, out);
                    // Reached only when the statement succeeded. Capping is judged on the number
                    // of rows that were actually written.
                    return capped(a, count);
                } catch (SQLException e) {
                    // On a registration-only connection the failure is about the
                    // license, not the statement.
                    final boolean licensing = conn instanceof FdbcConnection fc
                            && fc.isRegistrationOnly();
                    return fail(licensing ? LICENSE : SQL_ERROR, e.getMessage());
                }
            }
        } finally {
            // The stdout stream is never closed, whichever way the method exits, because later
            // output to System.out shares the same descriptor.
            if (stdout != null && stdoutIsAFile) {
                stdout.close();
            }
        }
    }

    /** The one line that says what a result ran against. */
    private static String banner(final Target t) {
        return banner(t.name, t.host, t.user);
    }

    static String banner(final String name, final String host, final String user) {
        return name != null && !name.isBlank()
                ? "-- " + name
                : "-- " + host + "  as  " + user;
    }

    private static long stream(final ResultSet rs, final RowFormat rows, final int max)
            throws SQLException {
        final ResultSetMetaData md = rs.getMetaData();
        final int n = md.getColumnCount();
        final List<String> names = new ArrayList<>(n);
        for (int i = 1; i <= n; i++) {
            // The label is used rather than the name, so column aliases in the SQL become the
            // headings.
            names.add(md.getColumnLabel(i));
        }
        rows.begin(names);

        long count = 0L;
        while (rs.next()) {
            final String[] row = new String[n];
            for (int i = 1; i <= n; i++) {
                // Every column is read as text. A null arrives as null, and RowFormat renders it
                // with the --null text.
                row[i - 1] = rs.getString(i);
            }
            rows.row(row);
            count++;
            // --max-rows stops reading early; what was written is still correct.
            if (max > 0 && count >= max) {
                break;
            }
        }
        return count;
    }

    /**
     * Warn when a row-limited license stopped the result at its cap, so a
     * script can tell a complete result from a capped one.
     *
     * @return {@link #OK} or {@link #CAPPED}
     */
    private static int capped(final Args a, final long count) {
        // --allow-capped makes a capped result exit OK, for scripts that accept a partial result.
        if (a.flag("allow-capped")) {
            return OK;
        }
        // The tier is checked at the current instant, so an expired license is judged by its
        // effective tier rather than the tier it was sold as.
        if (!LicenseManager.current().effectiveTier(java.time.Instant.now()).isRowLimited()) {
            return OK;
        }
        // Only a count of exactly 200 on a row-limited tier is reported as capped. A result that
        // naturally ends at that many rows is reported the same way.
        if (count != 200L) {
            return OK;
        }
        System.err.println();
        System.err.println("WARNING: " + FdbcError.ROW_CAP_REACHED.message(count));
        return CAPPED;
    }

    // ---------------------------------------------------------------------
    // login — set up a connection interactively
    // ---------------------------------------------------------------------

    /**
     * Ask for an address, user and password, check them by connecting, and
     * save the connection under a name.
     *
     * <p>A connection that fails the check is not saved.
     */
    private static int login(final Args a) throws Exception {
        final java.io.Console con = System.console();
        if (con == null) {
            return fail(USAGE, FdbcError.CLI_LOGIN_NO_TERMINAL.message());
        }

        System.err.println();
        System.err.println("Fusion DB Connect 7.1");
        System.err.println();
        System.err.println("  Paste the address of your Fusion instance -- the one in your browser.");
        System.err.println();

        final String hostArg = a.get("host", ask(con, "  Fusion address : "));
        final String host = hostOf(hostArg);
        if (host == null) {
            return CONNECT;
        }
        final String user = a.get("user", ask(con, "  User           : "));
        // A password read from the console is not echoed.
        final String password = new String(con.readPassword("  Password       : "));

        System.err.println();
        System.err.println("  Checking " + host + " ...");

        // Connecting once here is the check. Nothing is written to the store until it succeeds.
        try (Connection verified = DriverManager.getConnection(url(host), credentials(user, password))) {
            final License lic = LicenseManager.current();
            if (verified instanceof FdbcConnection f && f.isRegistrationOnly()) {
                // Without a license the credentials have not been checked, so
                // this does not claim that they work.
                System.err.println("  Connected, but this machine is not licensed.");
                System.err.println("  Your user and password have not been checked yet.");
            } else {
                System.err.println("  Pod            : " + PodFamily.of(host));
                System.err.println("  License        : " + lic.effectiveTier(java.time.Instant.now())
                        + (lic.tier().isEntitled() ? ", expires " + lic.expiresAt() : ""));
            }
        } catch (SQLException e) {
            // A connection that fails is not saved.
            System.err.println();
            System.err.println("  " + e.getMessage());
            System.err.println();
            System.err.println("  Not saved.");
            return CONNECT;
        }

        // The first DNS label is the default name, so a host like abc.example.com defaults to abc.
        // A host with no dot is used whole.
        final String defaultName = host.contains(".") ? host.substring(0, host.indexOf('.')) : host;
        final String title = ask(con, "\n  Name this connection [" + defaultName + "]: ");

        final ConnectionStore store = ConnectionStore.load();
        // A blank answer, or end of input, which ask turns into an empty string, takes the default
        // name.
        store.put((title == null || title.isBlank()) ? defaultName : title.trim(),
                host, user, password);
        store.save();

        final String saved = (title == null || title.isBlank()) ? defaultName : title.trim();
        System.err.println();
        System.err.println("  Saved to " + ConnectionStore.path());
        // With exactly one saved connection it acts as the default, so --connection can be left
        // out.
        if (store.names().size() == 1) {
            System.err.println("  It is your only connection, so --connection is not needed.");
        } else {
            System.err.println("  Use it with  --connection " + saved);
        }
        if (!LicenseManager.current().tier().isEntitled()) {
            System.err.println();
            System.err.println("  Next:  register --id <your subscription id>");
        }
        return OK;
    }

    private static String ask(final java.io.Console con, final String prompt) {
        final String s = con.readLine(prompt);
        return s == null ? "" : s.trim();
    }

    // ---------------------------------------------------------------------
    // register
    // ---------------------------------------------------------------------

    private static int register(final Args a) throws Exception {
        // The id is required, so a missing --id ends as a usage error through run.
        final String subId = a.require("id");
        final Target t = target(a);
        if (t == null) {
            return CONNECT;
        }
        try (Connection conn = connect(t)) {
            if (conn == null) {
                return CONNECT;
            }
            // The subscription id is appended to the statement text as given.
            try (Statement st = conn.createStatement();
                    ResultSet rs = st.executeQuery("REGISTER " + subId)) {
                if (rs.next()) {
                    System.err.println(rs.getString(1));
                }
            }

            final License lic = LicenseManager.current();
            // The pod is reported only for a single-pod tier that has been bound to one.
            if (lic.effectiveTier(java.time.Instant.now()).isSinglePod() && lic.pod() != null) {
                System.err.println();
                System.err.println("This license covers ONE pod, and is now bound to: " + lic.pod());
                System.err.println("Other pods will be refused until it is registered against them.");
            }
            return OK;
        }
    }

    // ---------------------------------------------------------------------
    // querytool — the query worksheet, opened in a browser
    // ---------------------------------------------------------------------

    private static int querytool(final Args a) throws Exception {
        final String sql = a.has("sql-file")
                ? SqlSource.read(a.get("sql-file"), a.get("encoding"))
                : a.get("sql");

        // A connection named in the worksheet command is the one to use.
        final Target t = target(a, WorksheetCommand.connectionIn(sql));
        if (t == null) {
            return CONNECT;
        }
        // The worksheet command itself is not SQL to prefill the worksheet with.
        final String first = WorksheetCommand.isWorksheetCommand(sql) ? null : sql;

        final long t0 = System.currentTimeMillis();
        System.err.println("Connecting to " + (t.name != null ? t.name : t.host) + "…");

        final Connection conn = connect(t);
        if (conn == null) {
            return CONNECT;
        }
        System.err.println("Connected in " + (System.currentTimeMillis() - t0) + " ms.");

        try {
            // The worksheet would be unusable without a license, so the connection is closed and
            // the failure reported instead.
            if (conn instanceof FdbcConnection f && f.isRegistrationOnly()) {
                // Not licensed: report it rather than open the worksheet.
                final String message = registrationMessage(conn);
                conn.close();
                return fail(LICENSE, message);
            }

            final WorksheetServer ws = WorksheetServer.start(
                    conn, t.name != null ? t.name : t.host, first);

            final Browser.How how = Browser.open(ws.url());
            System.err.println(how == Browser.How.NOT_OPENED
                    ? "Open this in a browser:\n  " + ws.url()
                    : "Query worksheet opened after "
                        + (System.currentTimeMillis() - t0) + " ms. Close the window to finish.");

            System.err.println("The object list is read once and then kept for a week.");

            // Stop the worksheet server on the way out.
            Runtime.getRuntime().addShutdownHook(new Thread(ws::stop));
            ws.awaitShutdown();
            return OK;
        } catch (SQLException e) {
            // In this path the connection is not closed by try-with-resources, because it stays
            // open for the worksheet's lifetime.
            conn.close();
            return fail("28000".equals(e.getSQLState()) ? LICENSE : SQL_ERROR, e.getMessage());
        }
    }

    // ---------------------------------------------------------------------
    // support
    // ---------------------------------------------------------------------

    /** Open the support window, prefilled with the host and user given, if any. */
    private static int support(final Args a) throws Exception {
        String host = a.get("host", "");
        final String user = a.get("user", "");
        if (!host.isEmpty()) {
            // Accept a URL as well as a bare host.
            try {
                // The scheme prefix lets the driver's URL parser extract the host from either a
                // pasted URL or a bare name.
                host = JdbcUrlParser.parse("jdbc:seldetra://" + host).host();
            } catch (Exception ignored) {
                // Not parseable: used as given.
            }
        }
        try {
            final SupportCommand.Opened opened = SupportCommand.open(host, user, null);
            System.err.println(opened.message);
            System.err.println("Close the window to finish.");
            Runtime.getRuntime().addShutdownHook(new Thread(opened.server::stop));
            opened.server.awaitShutdown();
            return OK;
        } catch (SQLException e) {
            return fail("28000".equals(e.getSQLState()) ? LICENSE : SQL_ERROR, e.getMessage());
        }
    }

    // ---------------------------------------------------------------------
    // service
    // ---------------------------------------------------------------------

    private static int service(final Args a) throws Exception {
        final Target t = target(a);
        if (t == null) {
            return CONNECT;
        }
        try {
            try (Connection conn = connect(t)) {
                if (conn == null) {
                    return CONNECT;
                }
                if (conn instanceof FdbcConnection f && f.isRegistrationOnly()) {
                    return fail(LICENSE,
                            conn.createStatement() == null ? "" : registrationMessage(conn));
                }

                final FdbcConnection f = (FdbcConnection) conn;
                final ServiceCommand.Opened opened = ServiceCommand.serve(f.rest());
                System.err.println(opened.message);
                System.err.println("Close the window to finish.");

                Runtime.getRuntime().addShutdownHook(new Thread(opened.server::stop));
                opened.server.awaitShutdown();
                return OK;
            }
        } catch (SQLException e) {
            return fail("28000".equals(e.getSQLState()) ? LICENSE : SQL_ERROR, e.getMessage());
        }
    }

    /** The driver's own message for an unlicensed connection. */
    private static String registrationMessage(final Connection conn) {
        try {
            // On an unlicensed connection any statement is expected to fail, and the driver's
            // message for that failure is what is returned.
            conn.createStatement().executeQuery("SELECT 1 FROM DUAL");
            return "This connection is not licensed.";
        } catch (SQLException e) {
            return e.getMessage();
        }
    }

    // ---------------------------------------------------------------------
    // connection
    // ---------------------------------------------------------------------

    private static int connection(final Args a) throws Exception {
        final List<String> pos = a.positional();
        // With no action given, the command defaults to list. The action is case-insensitive.
        final String action = pos.isEmpty() ? "list" : pos.get(0).toLowerCase(Locale.ROOT);
        final ConnectionStore store = ConnectionStore.load();

        switch (action) {
            case "list": {
                if (store.names().isEmpty()) {
                    System.err.println("No connections. Run  login  to make one.");
                    return OK;
                }
                final String def = store.effective();
                for (final String name : store.names()) {
                    // The password is not shown.
                    System.out.println(name + (name.equals(def) ? "  (default)" : "")
                            + "\n    host " + store.host(name)
                            + "\n    user " + store.user(name));
                }
                return OK;
            }
            case "add": {
                final String name = a.require("name");
                final String host = hostOf(a.require("host"));
                if (host == null) {
                    return CONNECT;
                }
                // Passing required as false means a missing password saves the connection with
                // none, rather than failing.
                store.put(name, host, a.require("user"), passwordFor(a, name, false));
                store.save();
                System.err.println("Saved " + name + " -> " + host);
                return OK;
            }
            case "remove": {
                final String name = a.require("name");
                // The resolved name is read before removal, because it cannot be resolved once the
                // connection is gone.
                final String was = store.resolve(name);
                if (!store.remove(name)) {
                    return fail(USAGE, "No connection called [" + name + "].");
                }
                store.save();
                System.err.println("Removed " + was);
                return OK;
            }
            case "default": {
                if (pos.size() < 2) {
                    final String e = store.effective();
                    System.out.println(e == null ? "No connections." : e);
                    return OK;
                }
                final String name = pos.get(1);
                if (!store.exists(name)) {
                    return fail(USAGE, "No connection called [" + name + "].");
                }
                store.setPreferred(name);
                store.save();
                System.err.println(store.resolve(name) + " is now the default connection.");
                return OK;
            }
            case "choose":
                return choose(a, store);
            default:
                return fail(USAGE, "connection takes list, add, remove, default or choose.");
        }
    }

    /** Show the saved connections in a window and make the one picked the default. */
    private static int choose(final Args a, final ConnectionStore store) throws Exception {
        // A window, so it runs in a detached JVM like the worksheet.
        if (!a.flag("detached")) {
            return detach("connection", a, null, "choose", "--detached");
        }

        // Headless must be lifted before any window class is touched. Once AWT has started, the
        // setting is no longer read.
        wantAScreen();
        final List<String> names = store.names();
        if (names.isEmpty()) {
            return fail(USAGE, "No connections. Run  login  to make one.");
        }
        if (names.size() == 1) {
            // Nothing to choose from: make it the default and say so.
            store.setPreferred(names.get(0));
            store.save();
            Notice.always("Fusion DB Connect",
                    names.get(0) + " is the only saved connection, and is now the default.");
            return OK;
        }

        final List<ConnectionPicker.Choice> rows = new ArrayList<>();
        for (final String name : names) {
            rows.add(new ConnectionPicker.Choice(name, store.host(name), store.user(name)));
        }

        final String picked;
        try {
            // The current default is passed in so the picker can preselect it.
            picked = ConnectionPicker.choose(rows, store.effective());
        } catch (final Exception e) {
            // No screen to show the list on: say how to choose without one.
            return fail(USAGE, "There is no screen to show the connection list on.\n"
                    + "Choose one with  connection default <name>.\n"
                    + "Available: " + String.join(", ", names));
        }
        // A null pick means the window was cancelled, and the default is left unchanged.
        if (picked == null) {
            // Cancelled; not an error.
            return OK;
        }

        store.setPreferred(picked);
        store.save();
        System.err.println(picked + " is now the default connection.");
        return OK;
    }

    /**
     * Allow windows again, unless headless mode was asked for on the command line. The setting is
     * cleared rather than set to false, so Java still finds headless when there is no display.
     */
    private static void wantAScreen() {
        if (!headlessWasAskedFor) {
            System.clearProperty("java.awt.headless");
        }
    }

    // ---------------------------------------------------------------------
    // Connecting
    // ---------------------------------------------------------------------

    /** Where and as whom to connect. */
    private static final class Target {
        final String host;
        final String user;
        final String password;
        final String name;  // the saved connection's name, or null

        Target(final String host, final String user, final String password,
                final String name) {
            this.host = host;
            this.user = user;
            this.password = password;
            this.name = name;
        }
    }

    private static Target target(final Args a) throws Exception {
        return target(a, null);
    }

    /**
     * {@code hintName} is a connection named in the statement itself. An
     * explicit {@code --connection}, {@code --host} or {@code --url} takes
     * precedence over it, and it over the default connection.
     */
    private static Target target(final Args a, final String hintName) throws Exception {
        final ConnectionStore store = ConnectionStore.load();

        String name = a.get("connection");
        // A name taken from the statement is ignored whenever --host or --url was given, so an
        // explicit address always beats it.
        if (name == null && hintName != null && !a.has("host") && !a.has("url")) {
            name = hintName;
        }
        // Otherwise fall back to the default connection.
        if (name == null && !a.has("host") && !a.has("url")) {
            name = store.effective();
            if (name == null) {
                if (store.names().isEmpty()) {
                    // fail only prints the message. Returning null below is what makes the caller
                    // exit with CONNECT without printing a second message.
                    fail(CONNECT, "No connection configured. Run  login  first,\n"
                            + "or pass  --host  and  --user.");
                } else {
                    fail(CONNECT, "More than one connection is configured, and none is the default.\n"
                            + "Name one with  --connection <name>, or mark a default on the\n"
                            + "Connections tab of FDBC Administration.\n"
                            + "Available: " + String.join(", ", store.names()));
                }
                return null;
            }
        }
        // Existence is checked before resolve. The two may differ if resolve maps a given name to
        // its stored form.
        if (name != null && !store.exists(name)) {
            // Said plainly, rather than failing later as what looks like a
            // wrong password.
            fail(CONNECT, "No connection called [" + name + "]. Try  connection list.");
            return null;
        }
        if (name != null) {
            name = store.resolve(name);
        }

        // --host takes precedence over --url, and both take precedence over the saved host.
        final String hostArg = a.get("host", a.get("url",
                name == null ? null : store.host(name)));
        if (hostArg == null) {
            fail(CONNECT, "No Fusion address. Pass --host, or run  login.");
            return null;
        }
        final String host = hostOf(hostArg);
        if (host == null) {
            return null;
        }

        // FDBC_USER is consulted only when no saved connection is involved. A saved connection
        // supplies its own user.
        String user = a.get("user", name == null ? System.getenv("FDBC_USER") : store.user(name));
        if (user == null || user.isBlank()) {
            final java.io.Console con = System.console();
            if (con == null) {
                fail(CONNECT, "No user. Pass --user, or set FDBC_USER.");
                return null;
            }
            user = ask(con, "User: ");
        }
        // With a known OAuth client id no password is needed.
        final boolean clientIdKnown = OAuthConfig.clientIdKnown(host);
        final String password = passwordFor(a, name, true, clientIdKnown);
        // A null password together with no client id means passwordFor has already reported the
        // failure.
        if (password == null && !clientIdKnown) {
            return null;
        }
        return new Target(host, user, password, name);
    }

    /**
     * Find the password: {@code --password}, {@code --password-file},
     * {@code FDBC_PASSWORD_<NAME>}, {@code FDBC_PASSWORD}, the saved one, and
     * last the terminal.
     *
     * @param required fail rather than return null when nothing has been found
     */
    private static String passwordFor(final Args a, final String name, final boolean required)
            throws Exception {
        return passwordFor(a, name, required, false);
    }

    private static String passwordFor(final Args a, final String name, final boolean required,
            final boolean clientIdKnown) throws Exception {
        // This order matters: explicit flags come first, then the environment, then the saved
        // password, then the terminal. Reordering changes which password is used when several are
        // set.
        if (a.has("password")) {
            System.err.println("WARNING: --password is visible in the process list to every other "
                    + "user on this machine, and is kept in your shell history.");
            System.err.println("         Use FDBC_PASSWORD, --password-file, or save it with  login.");
            return a.get("password");
        }
        if (a.has("password-file")) {
            // strip removes the trailing newline most editors add, and any surrounding whitespace,
            // so a password file of one line works.
            return Files.readString(Path.of(a.get("password-file")), StandardCharsets.UTF_8)
                    .strip();
        }
        if (name != null) {
            // The name is upper-cased with Locale.ROOT so the variable name does not depend on the
            // user's locale. A connection named prod reads FDBC_PASSWORD_PROD.
            final String perName = System.getenv("FDBC_PASSWORD_" + name.toUpperCase(Locale.ROOT));
            // An empty variable counts as unset, so setting it to an empty value does not give an
            // empty password.
            if (perName != null && !perName.isEmpty()) {
                return perName;
            }
        }
        final String flat = System.getenv("FDBC_PASSWORD");
        if (flat != null && !flat.isEmpty()) {
            return flat;
        }
        if (name != null) {
            // The password saved with the connection.
            final String stored = ConnectionStore.load().password(name);
            if (stored != null && !stored.isEmpty()) {
                return stored;
            }
        }
        // With a known OAuth client id there is no password to ask for.
        if (clientIdKnown) {
            return null;
        }
        final java.io.Console con = System.console();
        if (con != null) {
            return new String(con.readPassword("Password: "));
        }
        // When not required, for example in connection add, a missing password is stored as null
        // instead of failing.
        if (!required) {
            return null;
        }
        fail(CONNECT,
                "No password, and no terminal to ask at.\n\n"
                + "Set FDBC_PASSWORD" + (name == null ? "" : " or FDBC_PASSWORD_"
                        + name.toUpperCase(Locale.ROOT))
                + ", or use --password-file, or save one with  login.");
        return null;
    }

    private static Connection connect(final Target t) {
        try {
            return DriverManager.getConnection(url(t.host), credentials(t.user, t.password));
        } catch (SQLException e) {
            // SQLState 28000 is the standard authorisation-failure class. It maps to LICENSE, and
            // every other failure maps to CONNECT.
            fail("28000".equals(e.getSQLState()) ? LICENSE : CONNECT, e.getMessage());
            return null;
        }
    }

    /** Connection properties carrying the credential. */
    private static java.util.Properties credentials(final String user, final String password) {
        final var p = new java.util.Properties();
        p.setProperty("user", user);
        // A null password is left out entirely rather than set, since Properties rejects null
        // values.
        if (password != null) {
            p.setProperty("password", password);
        }
        return p;
    }

    private static String url(final String host) {
        return "jdbc:seldetra:@" + host;
    }

    /**
     * Apply the same parse the driver will, so a bad address is reported here,
     * once, in one line.
     */
    private static String hostOf(final String urlOrHost) {
        // The argument's own message says what to type instead, so it is
        // passed through rather than replaced.
        try {
            // The same parse the driver uses, so an address accepted here is one the driver will
            // accept.
            return CliBridgeAccess.hostOf(urlOrHost);
        } catch (final IllegalArgumentException e) {
            fail(CONNECT, e.getMessage());
            return null;
        }
    }

    // ---------------------------------------------------------------------
    // SQL input
    // ---------------------------------------------------------------------

    private static String statement(final Args a) throws Exception {
        final String sql;
        if (a.has("sql")) {
            sql = a.get("sql");
        } else if (a.has("sql-file")) {
            // The error names the file that was read.
            sql = SqlSource.read(a.get("sql-file"), a.get("encoding"));
            // An empty file is reported by name here. Inline --sql that is blank is caught later
            // in query.
            if (sql != null && sql.isBlank()) {
                throw new Args.UsageException(
                        FdbcError.CLI_EMPTY_SQL_FILE.message(a.get("sql-file")));
            }
        } else {
            return "";
        }
        // Only one statement is run; more than one is a usage error.
        try {
            // More than one statement is turned into a usage error, so it exits with USAGE rather
            // than SQL_ERROR.
            return SqlSource.single(sql);
        } catch (SqlSource.TooManyStatements e) {
            throw new Args.UsageException(e.getMessage());
        }
    }

    /**
     * Resolve the statement's {@code :name} placeholders, or return null when
     * they cannot be asked for or the user cancelled.
     */
    private static String fill(final String sql, final String targetName) throws Exception {
        // A statement without :name placeholders runs as given, with no window.
        final List<String> names = NamedBinds.namesIn(sql);
        if (names.isEmpty()) {
            return sql;
        }

        // The values are asked for in a window.
        wantAScreen();
        // This still reports headless if headless mode was asked for on the command line, or if
        // there is no display at all.
        if (java.awt.GraphicsEnvironment.isHeadless()) {
            fail(USAGE, "This statement has parameters (" + String.join(", ", names)
                    + ") and there is no screen to ask for them on.\n"
                    + "Run it where there is one, or put the values into the SQL.");
            return null;
        }

        // Prefilled with the values last used for this connection.
        final List<ParameterPrompt.Value> values = ParameterCache.load(targetName, names);
        if (!ParameterPrompt.ask(targetName, values)) {
            System.err.println("Cancelled.");
            return null;
        }
        // Values are saved only after the user confirms, so a cancelled prompt leaves the last
        // values in place.
        ParameterCache.save(targetName, values);

        final Map<String, String> typed = new LinkedHashMap<>();
        for (final ParameterPrompt.Value v : values) {
            typed.put(v.name, NamedBinds.literal(
                    NamedBinds.Kind.valueOf(v.kind), v.text));
        }
        return NamedBinds.fill(sql, typed);
    }

    // ---------------------------------------------------------------------
    // Output destinations
    // ---------------------------------------------------------------------

    /**
     * The file this result gets, or null for stdout.
     *
     * <p>{@code --out} is a file you named, and is written as given.
     * {@code --out-dir} gets a new, randomly named file for each result, and
     * this tool's own files there that are over a day old are removed first.
     */
    private static Path destination(final Args a) {
        if (a.has("out")) {
            return Path.of(a.get("out"));
        }
        if (!a.has("out-dir")) {
            return null;
        }
        final Path dir = Path.of(a.get("out-dir"));
        // The sweep runs before the new name is chosen, and it only removes files over a day old,
        // so the file about to be written is never swept.
        sweep(dir);

        // SecureRandom makes the names hard to guess in a shared directory. Each group is four hex
        // digits from 0x0000 to 0xffff, so there are 2^48 possible names.
        final java.util.Random r = new java.security.SecureRandom();
        final StringBuilder name = new StringBuilder("RSLT");
        for (int i = 0; i < 3; i++) {
            // %04x pads with zeros, so 0x3a becomes 003a. This keeps every name matching
            // RESULT_FILE, which demands exactly four digits per group.
            name.append('-').append(String.format("%04x", r.nextInt(0x10000)));
        }
        name.append(".txt");
        return dir.resolve(name.toString());
    }

    private static final java.util.regex.Pattern RESULT_FILE = java.util.regex.Pattern
            .compile("RSLT(-[0-9a-f]{4}){3}\\.txt");

    /**
     * Remove result files that earlier runs left behind and that are over a day
     * old.
     *
     * <p>Only names matching this tool's own pattern are touched.
     */
    static void sweep(final Path dir) {
        // One day before now. A file modified, say, 23 hours ago is kept; one modified 25 hours
        // ago is removed.
        final var cutoff = java.time.Instant.now().minus(java.time.Duration.ofDays(1));
        try (java.util.stream.Stream<Path> all = Files.list(dir)) {
            // String.valueOf guards a path with no file name, which gives null. Only names of the
            // form RSLT-hhhh-hhhh-hhhh.txt with lowercase hex match, which is exactly what
            // destination generates.
            all.filter(p -> RESULT_FILE.matcher(String.valueOf(p.getFileName())).matches())
               .filter(p -> before(p, cutoff))
               .forEach(Main::discard);
        } catch (Exception e) {
            // A directory that cannot be tidied is not an error.
        }
    }

    /** False when the modification time cannot be read. */
    private static boolean before(final Path p, final java.time.Instant cutoff) {
        try {
            return Files.getLastModifiedTime(p).toInstant().isBefore(cutoff);
        } catch (Exception e) {
            return false;
        }
    }

    private static void discard(final Path p) {
        try {
            Files.deleteIfExists(p);
        } catch (Exception e) {
            // It is still there next run.
        }
    }

    /**
     * For {@code --out-dir}, hand the written file to the {@code --open-with}
     * program, or else say where it is.
     */
    private static void hand(final Args a, final Path file) {
        // Only --out-dir files are handed on or announced. A named --out file is left where the
        // user put it.
        if (file == null || !a.has("out-dir")) {
            return;
        }
        final String program = a.get("open-with");
        if (program == null || program.isBlank()) {
            System.err.println("Rows written to " + file);
            return;
        }
        try {
            // The program is started without waiting for it. Its output is discarded so it cannot
            // block on a pipe.
            new ProcessBuilder(program, file.toString())
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start();
        } catch (Exception e) {
            // The rows are complete and on disk; only opening them failed.
            System.err.println("Rows written to " + file
                    + "\n(could not open it with " + program + ": " + e.getMessage() + ")");
        }
    }

    private static PrintStream output(final Args a, final Path out) throws Exception {
        final PrintStream ps = out != null
                ? new PrintStream(new FileOutputStream(out.toFile()), false,
                        StandardCharsets.UTF_8)
                : new PrintStream(new FileOutputStream(FileDescriptor.out), false,
                        StandardCharsets.UTF_8);
        // A byte order mark only on request.
        if (a.flag("bom")) {
            // With --bom the mark is written first, before any banner or header.
            ps.print('\uFEFF');
        }
        return ps;
    }

    /** Report a failure on stderr and return its exit code. */
    private static int fail(final int code, final String message) {
        System.err.println();
        System.err.println(message);
        return code;
    }

    /**
     * Explain an error code, offline.
     *
     * <p>The exit code is {@link #USAGE} when the code is not a known one, so a
     * script can branch on it.
     */
    private static int lookup(final Args a) throws Exception {
        final String code = a.positional().isEmpty() ? null : a.positional().get(0);
        System.out.print(com.seldetra.core.err.LookupCommand.text(code));
        // The text is printed even for an unknown or missing code. Only the exit code tells the
        // two apart.
        return FdbcError.byCode(code) == null ? USAGE : OK;
    }

    private static int version() {
        final License lic = LicenseManager.current();
        System.out.println("Fusion DB Connect 7.1");
        System.out.println("  license      : " + lic.effectiveTier(java.time.Instant.now())
                + (lic.tier() != lic.effectiveTier(java.time.Instant.now()) ? "  (sold as " + lic.tier() + ")" : ""));
        if (lic.tier().isEntitled()) {
            System.out.println("  expires      : " + lic.expiresAt());
        }
        if (lic.pod() != null) {
            System.out.println("  pod          : " + lic.pod());
        }
        System.out.println("  machine      : " + MachineFingerprint.get());
        System.out.println("  config       : " + ConnectionStore.path().getParent());
        return OK;
    }

    // ---------------------------------------------------------------------

    private static int usage() {
        System.err.println("Fusion DB Connect 7.1 -- command line\n");
        System.err.println("  login                                   set up a connection, interactively");
        System.err.println("  query    --sql-file <f> [--format tsv]  run one statement");
        System.err.println("  register --id <subscription>            license this machine");
        System.err.println("  service                                 open the REST console (stays open)");
        System.err.println("  querytool [--sql-file <f>]              open the query worksheet (stays open)");
        System.err.println("  connection list | add | remove          manage saved connections");
        System.err.println("  connection default [<name>]             which one a query with no name uses");
        System.err.println("  connection choose                       pick that one in a window");
        System.err.println("  version                                 version, license, machine id");
        System.err.println("  lookup   <FDBC-nnnn>                    explain an error message");
        System.err.println("  support                                 raise a support request, read replies\n");
        System.err.println("Common options");
        System.err.println("  --connection <name>   which saved connection; not needed if you have one");
        System.err.println("  --host <address>      a hostname, or the URL pasted from your browser");
        System.err.println("  --user <name>");
        System.err.println("  --sql \"...\" | --sql-file <path>   ( - reads standard input )");
        System.err.println("  --format tsv|csv|json|table       --no-header   --null <text>");
        System.err.println("  --encoding <charset>  input, when there is no byte order mark");
        System.err.println("  --bom                 output, for opening a CSV in Excel");
        System.err.println("  -o, --out < file>      write rows here instead of standard output");
        System.err.println("  --out-dir <dir>       write rows to a NEW file there, named RSLT-xxxx-xxxx-xxxx");
        System.err.println("                        (its own files there, over a day old, are removed first)");
        System.err.println("  --open-with <prog>    hand that file to this program when the rows are written");
        System.err.println("  --max-rows <n>        --allow-capped\n");
        System.err.println("Passwords: FDBC_PASSWORD, FDBC_PASSWORD_<CONNECTION>, --password-file,");
        System.err.println("or save one with  login.  Rows go to stdout; everything else to stderr.");
        return USAGE;
    }
}
