package com.seldetra.support;

import com.seldetra.core.err.FdbcError;
import com.seldetra.core.log.FdbcLog;
import com.seldetra.core.ui.Notice;
import com.seldetra.fusion.rest.ui.Browser;
import com.seldetra.jdbc.DriverCommands;
import com.seldetra.license.LicenseManager;
import com.seldetra.license.LicenseStore;
import com.seldetra.license.Tier;

import java.io.IOException;
import java.sql.SQLException;
import java.time.Instant;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The {@code SUPPORT} command: opens the support window for a registered machine whose licence
 * includes support (PROFESSIONAL and ENTERPRISE), and tells the user at connect when support has
 * answered a priority request.
 */
public final class SupportCommand {

    private static final Logger LOG = FdbcLog.of(SupportCommand.class);

    /**
     * Set by the first announcePriorityReply that passes the licence checks and never cleared, so
     * every later connect in this JVM announces nothing.
     */
    private static final AtomicBoolean ANNOUNCED = new AtomicBoolean();

    private SupportCommand() {
    }

    /** Whether the statement is {@code SUPPORT}: any case, spacing and trailing semicolons. */
    public static boolean isSupportCommand(String statement) {
        return DriverCommands.matches(statement, "SUPPORT");
    }

    /**
     * Opens the support window, its request form filled in with the host, user and account given
     * (each may be null or empty).
     *
     * @throws SQLException FDBC-7011 with no licence token, FDBC-7010 below PROFESSIONAL, FDBC-7012
     *         when the support service cannot be reached, FDBC-7013 when the window cannot listen
     */
    public static Opened open(String host, String user, String account) throws SQLException {
        // Checked before the tier, so a machine with no token gets FDBC-7011 rather than
        // FDBC-7010.
        if (LicenseStore.read() == null) {
            throw FdbcError.SUPPORT_NOT_REGISTERED.sql();
        }
        if (!entitled()) {
            throw FdbcError.SUPPORT_NOT_ENTITLED.sql();
        }
        try {
            // Fetched fresh before any listener starts, so an unreachable service or a refusal
            // fails the command without leaving a window running.
            SupportSession.balance(true);
        } catch (IOException e) {
            throw FdbcError.SUPPORT_UNAVAILABLE.sqlCaused(e);
        } catch (SupportClient.Refused refused) {
            // The service's own message is passed on, with SQLState 28000.
            throw new SQLException(refused.getMessage(), "28000");
        }
        SupportServer server;
        try {
            server = SupportServer.start(host, user, account);
        } catch (IOException e) {
            throw FdbcError.SUPPORT_NO_LISTENER.sqlCaused(e, e.getMessage());
        }
        Browser.How how = Browser.open(server.url());
        // A browser that does not open is not an error: the URL is still in the message for the
        // user to open by hand.
        String message = how == Browser.How.NOT_OPENED
                ? "Support window running. Open this in a browser: " + server.url()
                : "Support window opened at " + server.url();
        LOG.log(Level.FINE, "support window at {0} ({1})", new Object[] {server.url(), how});
        return new Opened(message, server);
    }

    /**
     * Once in this JVM, in the background: a notice for each priority request that support has
     * answered and that waits for the user. Nothing for a machine whose licence has no support.
     */
    public static void announcePriorityReply() {
        try {
            // The compareAndSet comes last, so a machine without a licence or without support does
            // not use up the one announcement; once registered and entitled, a later call in the
            // same JVM can still announce.
            if (LicenseStore.read() == null || !entitled() || !ANNOUNCED.compareAndSet(false, true)) {
                return;
            }
        } catch (SQLException unreadable) {
            // An unreadable licence store counts as no licence: nothing is announced and the flag
            // stays clear.
            return;
        }
        Thread announcing = new Thread(() -> {
            try {
                // Only the first page (SupportServer.PAGE requests from offset 0) is looked at;
                // answers on later pages raise no notice.
                for (SupportClient.Summary t : SupportSession.run(c -> c.list(SupportServer.PAGE, 0)).tickets) {
                    if (t.priority && t.awaitingYou) {
                        Notice.show("Fusion DB Connect support", "Support has answered your priority request "
                                + t.ticketNumber + ", \"" + t.subject + "\".\n\nRun  SUPPORT  to read it.");
                    }
                }
            } catch (IOException | SupportClient.Refused | RuntimeException e) {
                // Every failure, runtime ones included, ends here at FINE, so a connect is never
                // disturbed by this thread.
                LOG.log(Level.FINE, "no priority replies looked for: {0}", e.getMessage());
            }
        }, "fdbc support replies");
        // A daemon, so a slow support call never keeps the JVM alive.
        announcing.setDaemon(true);
        announcing.start();
    }

    /** Whether the licence in force includes support: PROFESSIONAL and above. */
    private static boolean entitled() {
        // compareTo follows the order Tier's constants are declared in, so every tier declared
        // after PROFESSIONAL counts as entitled.
        return LicenseManager.current().effectiveTier(Instant.now()).compareTo(Tier.PROFESSIONAL) >= 0;
    }

    /** What the support command produced. */
    public static final class Opened {
        public final String message;
        public final SupportServer server;

        Opened(String message, SupportServer server) {
            this.message = message;
            this.server = server;
        }
    }
}
