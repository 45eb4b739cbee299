/*
 * Shows a sign-in code to the user. `show` copies the code to the clipboard and asks the browser
 * to open the sign-in URL. Then, unless the system property disables it or the environment is
 * headless, it queues `build` on the Swing event thread to create a modeless, always-on-top
 * dialog. `close` queues its own task on that thread, which disposes whatever dialog `build`
 * stored in the shared field. Clipboard and browser failures are logged at FINE and swallowed, so
 * sign-in never fails because of them.
 */
package com.seldetra.core.ui;

import com.seldetra.core.log.FdbcLog;
import com.seldetra.fusion.rest.ui.Browser;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * A small window that shows the sign-in code and copies it for the user.
 *
 * <p>The window is modeless, stays on top and is never parented to another window.
 * The code is also put on the clipboard and the sign-in page is opened in the browser,
 * whether or not the window can be shown.</p>
 */
public final class SignInWindow implements AutoCloseable {

    private static final Logger LOG = FdbcLog.of(SignInWindow.class);

    /** Set to true to stop the window appearing. */
    public static final String PROP_DISABLED = "fdbc.signin.window.disabled";

    /**
     * Palette used by `build` and the widget helpers: GRID draws the borders, PLANE fills the code
     * box and PRIMARY marks the code and the main button.
     */
    private static final Color SURFACE = new Color(255, 255, 255);
    private static final Color INK     = new Color(15, 29, 23);
    private static final Color MUTED   = new Color(91, 110, 101);
    private static final Color GRID    = new Color(226, 233, 229);
    private static final Color PRIMARY = new Color(22, 101, 52);
    private static final Color PLANE   = new Color(243, 246, 244);

    /**
     * Null until `build` has run on the event thread, and null again after `close` has disposed
     * the dialog.
     */
    private volatile JDialog dialog;

    private SignInWindow() {
    }

    /**
     * Show the window and put the code on the clipboard.
     *
     * @param host host shown in the window
     * @param user user signing in
     * @param url  the sign-in URL, used to reach the browser again
     * @param code the sign-in code
     * @return a window that can be closed once sign-in completes
     */
    public static SignInWindow show(String host, String user, String url, String code) {
        SignInWindow w = new SignInWindow();
        // Copying and opening the browser come before the disabled/headless check, so the code
        // reaches the user even when no window is shown.
        copy(code);
        openBrowser(url);
        // Boolean.getBoolean is true only when the property's value is "true", ignoring case.
        if (Boolean.getBoolean(PROP_DISABLED) || GraphicsEnvironment.isHeadless()) {
            return w;
        }
        try {
            // Swing components must be built on the event thread; invokeLater returns at once, so
            // the caller never waits for the window.
            SwingUtilities.invokeLater(() -> w.build(host, user, url, code));
        } catch (Throwable t) {
            LOG.log(Level.FINE, "no sign-in window: {0}", t.toString());
        }
        return w;
    }

    /** Takes the window away. */
    @Override
    public void close() {
        // The event queue runs tasks in order, so a close after show runs after `build` and finds
        // its dialog. If no window was built, `d` is null and nothing happens.
        SwingUtilities.invokeLater(() -> {
            JDialog d = dialog;
            if (d != null) {
                d.setVisible(false);
                d.dispose();
                // Clearing the field makes a repeated close do nothing.
                dialog = null;
            }
        });
    }

    private void build(String host, String user, String url, String code) {
        // No owner frame and a modal flag of false, so the dialog blocks no other window.
        JDialog d = new JDialog((Frame) null, "Fusion DB Connect", false);
        d.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        JPanel body = new JPanel();
        body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));
        body.setBackground(SURFACE);
        body.setBorder(BorderFactory.createEmptyBorder(22, 26, 20, 26));
        body.add(heading("Approve this sign-in"));
        body.add(Box.createVerticalStrut(6));
        body.add(muted(user + " on " + host));
        body.add(Box.createVerticalStrut(18));
        body.add(muted("Your browser is open on the sign-in page. Paste this code:"));
        body.add(Box.createVerticalStrut(8));
        body.add(codeBox(code));
        body.add(Box.createVerticalStrut(6));
        body.add(muted("It is on your clipboard already."));
        body.add(Box.createVerticalStrut(18));
        JPanel row = new JPanel();
        row.setBackground(SURFACE);
        row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
        // Both buttons repeat the steps `show` already did, for a user who lost the clipboard
        // contents or closed the browser tab.
        row.add(button("Copy the code", false, () -> copy(code)));
        row.add(Box.createHorizontalStrut(8));
        row.add(button("Open the page again", true, () -> openBrowser(url)));
        row.add(Box.createHorizontalGlue());
        row.setAlignmentX(Component.LEFT_ALIGNMENT);
        body.add(row);
        body.add(Box.createVerticalStrut(14));
        body.add(muted("This window closes by itself once you have approved."));

        // An instance initializer on an anonymous JPanel adds the body and sets the background
        // while the pane is created.
        d.setContentPane(new JPanel(new BorderLayout()) {{
            add(body);
            setBackground(SURFACE);
        }});
        d.pack();
        // `pack` gives the preferred size first; the minimum width is then raised to at least 430,
        // so a packed width of 380 becomes 430 while 500 stays 500.
        d.setMinimumSize(new Dimension(Math.max(430, d.getWidth()), d.getHeight()));
        // A null reference centres the dialog on the screen.
        d.setLocationRelativeTo(null);
        d.setAlwaysOnTop(true);
        d.setVisible(true);
        dialog = d;
    }

    private static JLabel heading(String text) {
        JLabel l = new JLabel(text);
        l.setFont(l.getFont().deriveFont(Font.BOLD, 16f));
        l.setForeground(INK);
        l.setAlignmentX(Component.LEFT_ALIGNMENT);
        return l;
    }

    private static JLabel muted(String text) {
        JLabel l = new JLabel(text);
        l.setFont(l.getFont().deriveFont(Font.PLAIN, 12f));
        l.setForeground(MUTED);
        l.setAlignmentX(Component.LEFT_ALIGNMENT);
        return l;
    }

    private static JPanel codeBox(String code) {
        JLabel l = new JLabel(code);
        l.setFont(new Font(Font.MONOSPACED, Font.BOLD, 26));
        l.setForeground(PRIMARY);
        JPanel p = new JPanel(new BorderLayout());
        p.setBackground(PLANE);
        p.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(GRID),
                BorderFactory.createEmptyBorder(10, 16, 10, 16)));
        p.add(l);
        p.setAlignmentX(Component.LEFT_ALIGNMENT);
        // The width is unbounded but the height is capped at the preferred height, so the vertical
        // BoxLayout stretches the box sideways only.
        p.setMaximumSize(new Dimension(Integer.MAX_VALUE, p.getPreferredSize().height));
        return p;
    }

    private static JButton button(final String text, boolean primary, final Runnable action) {
        JButton b = new JButton(text);
        b.setFocusPainted(false);
        b.setBackground(primary ? PRIMARY : SURFACE);
        b.setForeground(primary ? Color.WHITE : INK);
        // Without opacity, many look-and-feels do not paint the background colour set above.
        b.setOpaque(true);
        b.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(primary ? PRIMARY : GRID),
                BorderFactory.createEmptyBorder(7, 14, 7, 14)));
        b.addActionListener(e -> action.run());
        return b;
    }

    private static void copy(String s) {
        // Reaching the system clipboard in a headless environment throws HeadlessException, so it
        // is skipped.
        if (GraphicsEnvironment.isHeadless()) {
            return;
        }
        try {
            // The null owner means no callback runs when another program replaces the clipboard
            // contents.
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(s), null);
        } catch (Throwable t) {
            LOG.log(Level.FINE, "could not reach the clipboard: {0}", t.toString());
        }
    }

    private static void openBrowser(String url) {
        try {
            // Catching Throwable means a missing or failing browser never stops `show` or a button
            // action.
            Browser.open(url);
        } catch (Throwable t) {
            LOG.log(Level.FINE, "could not open a browser: {0}", t.toString());
        }
    }
}
