package com.seldetra.worksheet;

import com.seldetra.cli.CliBridgeAccess;
import com.seldetra.core.err.FdbcError;
import com.seldetra.core.log.FdbcLog;
import com.seldetra.fusion.rest.ui.Browser;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The `QUERYTOOL` shell command: recognising it, reading the connection it
 * names, and opening the worksheet it asks for.
 */
public final class WorksheetCommand {

    private static final Logger LOG = FdbcLog.of(WorksheetCommand.class);

    private WorksheetCommand() {}

    /** Whether `line` is the QUERYTOOL command. */
    public static boolean isWorksheetCommand(String line) {
        return parse(line) != null;
    }

    /**
     * The saved connection the command names, or null when it names none.
     */
    public static String connectionIn(String line) {
        String[] parts = parse(line);
        return parts == null ? null : parts[0];
    }

    /**
     * Returns a one-element array holding the named connection, or holding null when the command
     * names none; returns null itself when the line is not the command. Null, blank or
     * semicolon-only input and extra words all give null.
     */
    private static String[] parse(String line) {
        if (line == null) {
            return null;
        }
        String command = line.trim();
        // Strips any number of trailing semicolons, trimming after each, so "QUERYTOOL prod ; ;"
        // reads as "QUERYTOOL prod".
        while (command.endsWith(";")) {
            command = command.substring(0, command.length() - 1).trim();
        }
        String[] words = command.split("\\s+");
        if (words.length == 0) {
            return null;
        }
        int at;
        // The keyword may be QUERYTOOL, WORKSHEET or the two words QUERY TOOL, in any case; "at"
        // is where the connection name would sit.
        if (words[0].equalsIgnoreCase("QUERYTOOL") || words[0].equalsIgnoreCase("WORKSHEET")) {
            at = 1;
        } else if (words.length > 1
                && words[0].equalsIgnoreCase("QUERY") && words[1].equalsIgnoreCase("TOOL")) {
            at = 2;
        } else {
            return null;
        }
        if (words.length == at) {
            return new String[] {null};
        }
        // More than one word after the keyword is not this command, so "QUERYTOOL a b" is not
        // taken.
        if (words.length > at + 1) {
            return null;
        }
        String name = words[at];
        // A name must start with a letter or digit and may then hold dots, underscores, at signs
        // and hyphens; anything else makes the line not the command.
        return name.matches("[A-Za-z0-9][A-Za-z0-9._@-]*") ? new String[] {name} : null;
    }

    /**
     * Opens a worksheet for the session and returns the message to show.
     *
     * @throws SQLException when there is no connection for the worksheet to use,
     *         or its listener could not be started
     */
    public static String open(Connection session, String host, String name) throws SQLException {
        return start(session, host, name, null).message;
    }

    /** Opens the worksheet and keeps the server it started. */
    public static Opened serve(Connection session, String host, String name,
            String opening) throws SQLException {
        return start(session, host, name, opening);
    }

    /**
     * The connection is borrowed, so the worksheet never closes or switches it.
     */
    private static Opened start(Connection session, String host, String name,
            String opening) throws SQLException {
        if (session == null) {
            throw FdbcError.WORKSHEET_NO_CONNECTION.sql();
        }
        WorksheetServer server;
        try {
            server = WorksheetServer.borrow(session, nameFor(host), opening);
        } catch (IOException e) {
            // 08006 is the SQLSTATE for a connection failure; the listener's cause is kept as the
            // cause.
            throw new SQLException(FdbcError.WORKSHEET_NO_LISTENER.message(e.getMessage()),
                    "08006", e);
        }
        Browser.How how = Browser.open(server.url());
        // The address is given in the message either way, so the user can open it by hand when no
        // browser was launched.
        String message = how == Browser.How.NOT_OPENED
                ? "Query worksheet running. Open this in a browser: " + server.url()
                : "Query worksheet opened at " + server.url();
        LOG.log(Level.FINE, "worksheet at {0} ({1})", new Object[] {server.url(), how});
        return new Opened(message, server);
    }

    /** The name of the saved connection whose host matches, or the host itself. */
    private static String nameFor(String host) {
        // Any error reading the saved connections leaves the worksheet named after the host rather
        // than failing to open.
        try {
            for (String saved : CliBridgeAccess.names()) {
                CliBridgeAccess.Saved connection = CliBridgeAccess.connection(saved);
                // String.valueOf turns a null host into "null", so a saved entry with no host is
                // compared rather than throwing.
                if (connection != null && String.valueOf(connection.host()).equalsIgnoreCase(host)) {
                    return saved;
                }
            }
        } catch (Exception e) {
            // Unreadable saved connections: fall back to the host.
        }
        return host;
    }

    /** What the worksheet command produced. */
    public static final class Opened {
        public final String message;
        public final WorksheetServer server;

        Opened(String message, WorksheetServer server) {
            this.message = message;
            this.server = server;
        }
    }
}
