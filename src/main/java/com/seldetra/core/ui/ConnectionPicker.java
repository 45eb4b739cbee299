/*
 * Shows a modal Swing dialog that lists named connections and returns the name the operator picks,
 * or null when they back out. choose runs display on the event dispatch thread with invokeAndWait
 * and waits for it. display builds the dialog from the small builder methods below, then blocks in
 * setVisible until the dialog is disposed. Use, double click and Enter all go through one accept
 * action, which is the only place a name is stored. Cancel, Escape and closing the window just
 * dispose the dialog, so display returns null.
 */
package com.seldetra.core.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

/**
 * Lets the operator choose which named connection a query runs against.
 *
 * <p>A query that names no connection uses whichever one was chosen here.
 */
public final class ConnectionPicker {

    private ConnectionPicker() { }

    /**
     * Fixed palette read by every builder below; ParameterPrompt declares the same values.
     */
    private static final Color SURFACE    = new Color(0xFF, 0xFF, 0xFF);
    private static final Color PLANE      = new Color(0xF3, 0xF6, 0xF4);
    private static final Color INK        = new Color(0x0F, 0x1D, 0x17);
    private static final Color MUTED      = new Color(0x5B, 0x6E, 0x65);
    private static final Color GRID       = new Color(0xE2, 0xE9, 0xE5);
    private static final Color PRIMARY    = new Color(0x16, 0x65, 0x34);
    private static final Color BRAND      = new Color(0x0B, 0x2A, 0x1F);
    private static final Color BRAND_INK  = new Color(0xE6, 0xEE, 0xF1);
    private static final Color MARK       = new Color(0xDD, 0x81, 0x4D);

    /**
     * One row of the list: name is what choose returns and what preselect is compared with, while
     * host and user only appear as the grey second line of the rendered cell; a null or blank user
     * is left out of that line.
     */
    public static final class Choice {
        public final String name;
        public final String host;
        public final String user;
        public Choice(String name, String host, String user) {
            this.name = name; this.host = host; this.user = user;
        }
    }

    /**
     * Asks. Blocks until the operator chooses a name or cancels.
     *
     * @return the chosen connection name, or {@code null} when the operator
     *         cancels
     */
    public static String choose(final List<Choice> choices,
            final String preselect) throws Exception {
        // A one-slot array carries the result out of the lambda; invokeAndWait returns only after
        // display does, which for a modal dialog is after it closes, and it throws an Error if
        // called from the event dispatch thread itself.
        final String[] result = new String[1];
        SwingUtilities.invokeAndWait(() ->
            result[0] = display(choices, preselect));
        return result[0];
    }

    private static String display(List<Choice> choices, String preselect) {
        // A null owner with modal true makes setVisible below block until the dialog is disposed;
        // always-on-top keeps it above other windows while it waits.
        final JDialog d = new JDialog((Frame) null,
            "Fusion DB Connect", true);
        d.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        d.setAlwaysOnTop(true);
        d.getRootPane().setBorder(BorderFactory.createLineBorder(GRID));

        final JList<Choice> list = list(choices, preselect);
        // Stays null unless accept runs with a row selected, so every other way out of the dialog
        // yields null.
        final String[] chosen = new String[1];

        final JButton use = button("Use this connection", true);
        final JButton cancel = button("Cancel", false);

        // With an empty choices list nothing is selected, so accept only closes the dialog and the
        // result is null, the same as Cancel.
        Runnable accept = () -> {
            if (list.getSelectedValue() != null)
                chosen[0] = list.getSelectedValue().name;
            d.dispose();
        };
        use.addActionListener(e -> accept.run());
        cancel.addActionListener(e -> d.dispose());

        // Only the second click of a burst accepts; a third click in the same burst has count 3
        // and is ignored.
        list.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) accept.run();
            }
        });

        JPanel body = new JPanel(new BorderLayout(0, 10));
        body.setBackground(SURFACE);
        body.setBorder(BorderFactory.createEmptyBorder(14, 16, 14, 16));
        body.add(caption("Notepad++, VS Code and the command line will use"
            + " this one."), BorderLayout.NORTH);
        body.add(scroller(list), BorderLayout.CENTER);
        body.add(buttons(use, cancel), BorderLayout.SOUTH);

        JPanel root = new JPanel(new BorderLayout());
        root.setBackground(SURFACE);
        root.add(header(), BorderLayout.NORTH);
        root.add(body, BorderLayout.CENTER);

        d.setContentPane(root);
        // Enter fires the Use button through the default-button binding, and Escape disposes
        // without choosing, anywhere in the focused window.
        d.getRootPane().setDefaultButton(use);
        d.getRootPane().registerKeyboardAction(e -> d.dispose(),
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
            JComponent.WHEN_IN_FOCUSED_WINDOW);

        // Packing first fixes the dialog's size so that centring on the screen, which a null
        // reference means, uses the final dimensions.
        d.pack();
        d.setLocationRelativeTo(null);
        d.setVisible(true);
        return chosen[0];
    }

    // ---- pieces -----------------------------------------------------------

    private static JPanel header() {
        JPanel p = new JPanel(new BorderLayout());
        p.setBackground(BRAND);
        p.setBorder(BorderFactory.createEmptyBorder(12, 16, 12, 16));

        JLabel title = new JLabel("Choose a connection");
        title.setForeground(BRAND_INK);
        title.setFont(title.getFont().deriveFont(Font.BOLD, 14f));

        JLabel side = new JLabel("for queries that name none");
        side.setForeground(MARK);
        side.setFont(side.getFont().deriveFont(Font.PLAIN, 11f));

        p.add(title, BorderLayout.WEST);
        p.add(side, BorderLayout.EAST);
        return p;
    }

    private static JLabel caption(String s) {
        JLabel l = new JLabel(s);
        l.setForeground(MUTED);
        l.setFont(l.getFont().deriveFont(Font.PLAIN, 12f));
        return l;
    }

    private static JList<Choice> list(List<Choice> choices, String preselect) {
        JList<Choice> list = new JList<>(choices.toArray(new Choice[0]));
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setCellRenderer(renderer());
        list.setBackground(SURFACE);
        list.setFixedCellHeight(44);
        // Visible rows are clamped to the range 3 to 8: one choice asks for 3 rows, twelve choices
        // ask for 8.
        list.setVisibleRowCount(Math.min(Math.max(choices.size(), 3), 8));

        // The last choice whose name equals preselect wins; a null or unmatched preselect keeps
        // the first row, and on an empty list selecting index 0 has no effect.
        int at = 0;
        for (int i = 0; i < choices.size(); i++)
            if (choices.get(i).name.equals(preselect)) at = i;
        list.setSelectedIndex(at);
        list.ensureIndexIsVisible(at);
        return list;
    }

    private static JScrollPane scroller(JList<Choice> list) {
        JScrollPane s = new JScrollPane(list,
            JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
            JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        s.setBorder(BorderFactory.createLineBorder(GRID));
        s.getViewport().setBackground(SURFACE);
        // Height is 44 pixels per row, matching the fixed cell height, for at most 8 rows, plus 2
        // for the one-pixel border top and bottom: 3 choices give 134, twelve give 354 and a
        // scroll bar.
        s.setPreferredSize(new Dimension(500,
            Math.min(list.getModel().getSize(), 8) * 44 + 2));
        return s;
    }

    private static JPanel buttons(JButton use, JButton cancel) {
        JPanel p = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        p.setBackground(SURFACE);
        // Cancel is added before Use so that, in a right-aligned flow, the primary button sits at
        // the far right.
        p.add(cancel);
        p.add(use);
        return p;
    }

    private static JButton button(String text, boolean primary) {
        JButton b = new JButton(text);
        b.setFocusPainted(false);
        b.setOpaque(true);
        b.setContentAreaFilled(true);
        b.setBorderPainted(true);
        // The primary button is filled with PRIMARY and has bold white text; the other uses PLANE
        // with INK text.
        b.setBackground(primary ? PRIMARY : PLANE);
        b.setForeground(primary ? Color.WHITE : INK);
        b.setFont(b.getFont().deriveFont(primary ? Font.BOLD : Font.PLAIN, 12f));
        b.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(primary ? PRIMARY : GRID),
            BorderFactory.createEmptyBorder(6, 14, 6, 14)));
        return b;
    }

    private static DefaultListCellRenderer renderer() {
        return new DefaultListCellRenderer() {
            @Override public Component getListCellRendererComponent(
                    JList<?> l, Object value, int i, boolean sel, boolean cellHasFocus) {
                // The superclass call, given only the name, sets the selection and focus state;
                // the text is then replaced with two lines of HTML whose hex colours repeat INK
                // and MUTED, or white and a pale tint when the row is selected.
                Choice c = (Choice) value;
                super.getListCellRendererComponent(l, c.name, i, sel, cellHasFocus);
                setOpaque(true);
                setBackground(sel ? PRIMARY : SURFACE);
                setBorder(BorderFactory.createEmptyBorder(6, 12, 6, 12));
                String fg = sel ? "#ffffff" : "#0f1d17";
                String sub = sel ? "#dbe7e0" : "#5b6e65";
                setText("<html><div style='padding:1px 0'>"
                    + "<span style='color:" + fg + "; font-size:12px;'><b>"
                    + escape(c.name) + "</b></span><br>"
                    + "<span style='color:" + sub + "; font-size:10px;'>"
                    + escape(c.host)
                    + (c.user != null && !c.user.isBlank()
                        ? "  &middot;  " + escape(c.user) : "")
                    + "</span></div></html>");
                return this;
            }
        };
    }

    /**
     * Null becomes empty; ampersand is replaced first so the entities made by the later
     * replacements are not escaped again, for example "a<b&c" becomes "a&lt;b&amp;c".
     */
    private static String escape(String s) {
        return s == null ? "" : s
            .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
