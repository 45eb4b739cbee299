package com.seldetra.fusion.rest;

import com.seldetra.core.err.FdbcError;
import com.seldetra.core.log.FdbcLog;
import com.seldetra.fusion.rest.ui.Browser;
import com.seldetra.jdbc.DriverCommands;
import com.seldetra.license.License;
import com.seldetra.license.LicenseManager;
import com.seldetra.license.Tier;

import java.io.IOException;
import java.sql.SQLException;
import java.time.Instant;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The {@code SERVICE} command, which opens the REST console ({@link RestConsole}) on the
 * connection's REST session, and the reading of {@code REGISTER <id>}.
 */
public final class ServiceCommand {

    private static final Logger LOG = FdbcLog.of(ServiceCommand.class);

    /**
     * The lazy id group and the trailing [\s;]* keep spaces and semicolons out of the id:
     * "register  abc ;" gives "abc". "REGISTERX" does not match at all.
     */
    private static final Pattern REGISTER = Pattern.compile("^\\s*REGISTER(?:\\s+(.*?))?[\\s;]*$",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private ServiceCommand() {
    }

    /** Whether the statement is {@code SERVICE}: any case, spacing and trailing semicolons. */
    public static boolean isServiceCommand(String sql) {
        return DriverCommands.matches(sql, "SERVICE");
    }

    /**
     * The subscription id of {@code REGISTER <id>}; "" for a bare {@code REGISTER}, which
     * registration then refuses as lacking one; null for any other statement.
     */
    public static String registrationId(String sql) {
        Matcher m = sql == null ? null : REGISTER.matcher(sql);
        // There are three outcomes: null for other SQL, "" for a bare REGISTER, otherwise the id.
        return m == null || !m.matches() ? null : m.group(1) == null ? "" : m.group(1);
    }

    /** Opens the console and returns the message to show. */
    public static String open(RestSession rest) throws SQLException {
        // The server reference is dropped here; serve returns it to callers that must keep it.
        return serve(rest).message;
    }

    /**
     * Opens the console, in a browser when one can be started, and keeps its server.
     *
     * @throws SQLException FDBC-6001 with no REST session, 6021 below STANDARD, 6003 when the
     *         console cannot listen
     */
    public static Opened serve(RestSession rest) throws SQLException {
        if (rest == null) {
            throw FdbcError.REST_NO_SESSION_CONSOLE.sql();
        }
        License license = LicenseManager.current();
        // The tier is checked before the server starts, so no port is opened for a licence below
        // STANDARD. The console checks it again for each non-GET send.
        if (license.effectiveTier(Instant.now()).compareTo(Tier.STANDARD) < 0) {
            throw FdbcError.REST_CONSOLE_NOT_LICENSED.sql();
        }
        RestConsole server;
        try {
            server = RestConsole.start(rest, license);
        } catch (IOException e) {
            throw FdbcError.REST_CONSOLE_START_FAILED.sqlCaused(e, e.getMessage());
        }
        // Browser.open never throws. When it reports NOT_OPENED, the message carries the address
        // for the user to open by hand.
        Browser.How how = Browser.open(server.url());
        String message = how == Browser.How.NOT_OPENED
                ? "REST console running. Open this in a browser: " + server.url()
                : "REST console opened at " + server.url();
        LOG.log(Level.FINE, "REST console at {0} ({1})", new Object[] {server.url(), how});
        return new Opened(message, server);
    }

    /** What the service command produced. */
    public static final class Opened {
        public final String message;
        public final RestConsole server;

        Opened(String message, RestConsole server) {
            this.message = message;
            this.server = server;
        }
    }
}
