package com.seldetra.core.ui;

import com.seldetra.core.log.FdbcLog;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * A message for the person at the machine: a dialog where there is a screen, standard error
 * where there is none.
 *
 * <p>A dialog waits until it is closed. With {@code fdbc.notices.disabled} set (the Bridge sets
 * it, as it has no one to show them to), {@link #show} only logs; {@link #always} is for what
 * was asked for, and is never held back.</p>
 */
public final class Notice {

    /** Set to true to keep {@link #show} notices to the log. */
    public static final String PROP_DISABLED = "fdbc.notices.disabled";

    private static final Logger LOG = FdbcLog.of(Notice.class);

    private Notice() {
    }

    /** Shows a notice the driver has for the user, unless notices are turned off. */
    public static void show(String title, String message) {
        // Boolean.getBoolean is true only when the system property reads "true", in any case.
        if (Boolean.getBoolean(PROP_DISABLED)) {
            LOG.log(Level.INFO, "{0}: {1}", new Object[] {title, message});
            return;
        }
        always(title, message);
    }

    /** Shows a notice whatever the settings: the answer to something the user asked for. */
    public static void always(String title, String message) {
        // Headless either by the property or as the environment reports it; either way the notice
        // goes to standard error.
        if (!Boolean.getBoolean("java.awt.headless") && !GraphicsEnvironment.isHeadless()) {
            try {
                // invokeAndWait throws when called on the event thread, so a call from there shows
                // the dialog directly.
                if (SwingUtilities.isEventDispatchThread()) {
                    dialog(title, message);
                } else {
                    SwingUtilities.invokeAndWait(() -> dialog(title, message));
                }
                return;
            } catch (Exception | LinkageError e) {
                LOG.log(Level.FINE, "no dialog for a notice: {0}", e.toString());
            }
        }
        System.err.println();
        System.err.println(title);
        // A trailing newline is added unless the message already ends in one, leaving one blank
        // line after it. A null message prints as "null".
        System.err.println(message == null || message.endsWith("\n") ? message : message + "\n");
    }

    private static void dialog(String title, String message) {
        JTextArea text = new JTextArea(message);
        text.setEditable(false);
        // Monospaced, as several notices are two-column reports lined up with spaces.
        text.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        JScrollPane pane = new JScrollPane(text);
        Dimension wanted = text.getPreferredSize();
        // 30 pixels more than the text wants in each direction, up to 760 by 480; a longer report
        // scrolls.
        pane.setPreferredSize(new Dimension(Math.min(wanted.width + 30, 760),
                Math.min(wanted.height + 30, 480)));
        JOptionPane.showMessageDialog(null, pane, title, JOptionPane.INFORMATION_MESSAGE);
    }
}
