package com.seldetra.fusion.rest.ui;

import com.seldetra.core.log.FdbcLog;

import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.net.URI;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Opens an address in the user's browser.
 *
 * <p>The command line runs headless, where {@link Desktop} cannot be used, so the system's own
 * opener is started instead: {@code rundll32 url.dll,FileProtocolHandler} on Windows,
 * {@code open} on macOS, {@code xdg-open} elsewhere, the last only in a graphical session (no
 * {@code DISPLAY} or {@code WAYLAND_DISPLAY}: no browser to show).</p>
 */
public final class Browser {

    /** How the address was opened. */
    public enum How {
        /** Through {@link Desktop#browse}. */
        DESKTOP,
        /** By the system's opener command. */
        OPENER,
        /** Not at all: the caller should show the address instead. */
        NOT_OPENED
    }

    private static final Logger LOG = FdbcLog.of(Browser.class);

    /** How long an opener may take to fail before it counts as having opened the page. */
    private static final int OPENER_SECONDS = 3;

    private Browser() {
    }

    /** Opens the address; never throws. */
    public static How open(String url) {
        if (url == null || url.isBlank()) {
            return How.NOT_OPENED;
        }
        try {
            // Desktop is tried only when nothing reports headless, because Desktop calls fail
            // there.
            if (!Boolean.getBoolean("java.awt.headless") && !GraphicsEnvironment.isHeadless()
                    && Desktop.isDesktopSupported()
                    && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(URI.create(url));
                return How.DESKTOP;
            }
        } catch (Exception | LinkageError e) {
            LOG.log(Level.FINE, "no desktop browser: {0}", e.toString());
        }
        List<String> opener = opener(url);
        if (opener == null) {
            return How.NOT_OPENED;
        }
        try {
            Process p = new ProcessBuilder(opener)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start();
            // Closing the opener's input means it cannot wait on the console for anything.
            p.getOutputStream().close();
            // An opener that finds no browser says so by failing at once; one still running has
            // handed the page on.
            if (p.waitFor(OPENER_SECONDS, TimeUnit.SECONDS) && p.exitValue() != 0) {
                LOG.log(Level.FINE, "{0} failed with {1}", new Object[] {opener.get(0), p.exitValue()});
                return How.NOT_OPENED;
            }
            return How.OPENER;
        } catch (Exception e) {
            LOG.log(Level.FINE, "could not start {0}: {1}", new Object[] {opener.get(0), e.toString()});
            return How.NOT_OPENED;
        }
    }

    /** The opener command for this system, or null where there is no screen to open on. */
    private static List<String> opener(String url) {
        // Without os.name the text is "", which falls to the xdg-open branch.
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (os.startsWith("windows")) {
            // The address goes as one argument and never passes through a shell.
            return List.of("rundll32", "url.dll,FileProtocolHandler", url);
        }
        if (os.startsWith("mac")) {
            return List.of("open", url);
        }
        // Any system other than Windows or macOS that has neither variable gets null, and the
        // caller then shows the address.
        boolean graphical = System.getenv("DISPLAY") != null || System.getenv("WAYLAND_DISPLAY") != null;
        return graphical ? List.of("xdg-open", url) : null;
    }
}
