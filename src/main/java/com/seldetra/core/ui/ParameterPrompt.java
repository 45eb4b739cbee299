/*
 * Shows a modal dialog with one row per parameter, each holding a name, a text field, a kind
 * chooser and a Null box, and writes the answers back into the Value objects it was given. ask
 * runs display on the event dispatch thread with invokeAndWait and returns true only when Run
 * passed validation. Run checks every row with NamedBinds.literal before writing anything. A
 * rejected value therefore leaves every Value unchanged and keeps the dialog open with the reason
 * shown. Cancel, Escape and closing the window return false and write nothing.
 */
package com.seldetra.core.ui;

import com.seldetra.dialect.NamedBinds;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Asks for the value of each parameter before a statement runs.
 *
 * <p>The operator names the kind of value and the connector writes the
 * literal.
 */
public final class ParameterPrompt {

    private ParameterPrompt() { }

    // Palette shared with ConnectionPicker.
    private static final Color SURFACE    = new Color(0xFF, 0xFF, 0xFF);
    private static final Color PLANE      = new Color(0xF3, 0xF6, 0xF4);
    private static final Color INK        = new Color(0x0F, 0x1D, 0x17);
    private static final Color MUTED      = new Color(0x5B, 0x6E, 0x65);
    private static final Color GRID       = new Color(0xE2, 0xE9, 0xE5);
    private static final Color PRIMARY    = new Color(0x16, 0x65, 0x34);
    private static final Color BRAND      = new Color(0x0B, 0x2A, 0x1F);
    private static final Color BRAND_INK  = new Color(0xE6, 0xEE, 0xF1);
    private static final Color MARK       = new Color(0xDD, 0x81, 0x4D);
    private static final Color KEY        = new Color(0x16, 0x65, 0x34);
    private static final Color BAD        = new Color(0xD0, 0x3B, 0x3B);

    /** One parameter and what the user asked for. */
    public static final class Value {
        /**
         * kind holds the name of a NamedBinds.Kind as a string and text the raw input; both are
         * mutable because harvest writes them back.
         */
        public final String name;
        public String kind;
        public String text;

        public Value(String name, String kind, String text) {
            this.name = name;
            // A null kind becomes TEXT and null text becomes empty, so later code can read both
            // without null checks; any other string is kept as given and kindOf resolves it.
            this.kind = kind == null ? NamedBinds.Kind.TEXT.name() : kind;
            this.text = text == null ? "" : text;
        }

        public boolean isNull() {
            return NamedBinds.Kind.NULL.name().equals(kind);
        }
    }

    /**
     * Asks for the values in {@code rows}.
     *
     * @return true when the user pressed Run; the rows are filled in place
     */
    public static boolean ask(final String connection,
            final List<Value> rows) throws Exception {
        // Same hand-off as ConnectionPicker.choose: the flag is set on the event dispatch thread
        // and read after the modal dialog has closed.
        final boolean[] ok = new boolean[1];
        SwingUtilities.invokeAndWait(() ->
            ok[0] = display(connection, rows));
        return ok[0];
    }

    private static boolean display(String connection, List<Value> rows) {
        final JDialog d = new JDialog((Frame) null,
            "Fusion DB Connect", true);
        d.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        d.setAlwaysOnTop(true);
        d.getRootPane().setBorder(BorderFactory.createLineBorder(GRID));

        final JPanel grid = new JPanel(new GridBagLayout());
        grid.setBackground(SURFACE);
        // A single space keeps a line of height reserved when the dialog is packed, so a later
        // complaint has room without resizing.
        final JLabel message = new JLabel(" ");
        message.setForeground(BAD);
        message.setFont(message.getFont().deriveFont(Font.PLAIN, 11f));

        final List<Row> widgets = new ArrayList<>();
        // The list index becomes the grid row, so rows appear in the order of the given list.
        for (int i = 0; i < rows.size(); i++)
            widgets.add(new Row(grid, i, rows.get(i)));

        final boolean[] ok = new boolean[1];
        final JButton run = button("Run", true);
        final JButton cancel = button("Cancel", false);

        // Two passes: stop at the first complaint, show it and focus that row, leaving the dialog
        // open; only when every row passes is each Value overwritten, so no partial write is
        // possible.
        run.addActionListener(e -> {
            for (Row w : widgets) {
                String problem = w.complaint();
                if (problem != null) {
                    message.setText(problem);
                    w.focus();
                    return;
                }
            }
            for (Row w : widgets) w.harvest();
            ok[0] = true;
            d.dispose();
        });
        cancel.addActionListener(e -> d.dispose());

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        buttons.setBackground(SURFACE);
        buttons.add(cancel);
        buttons.add(run);

        JPanel foot = new JPanel(new BorderLayout(10, 0));
        foot.setBackground(SURFACE);
        foot.add(message, BorderLayout.CENTER);
        foot.add(buttons, BorderLayout.EAST);

        JPanel body = new JPanel(new BorderLayout(0, 10));
        body.setBackground(SURFACE);
        body.setBorder(BorderFactory.createEmptyBorder(14, 16, 14, 16));
        body.add(caption(connection), BorderLayout.NORTH);
        body.add(grid, BorderLayout.CENTER);
        body.add(foot, BorderLayout.SOUTH);

        JPanel root = new JPanel(new BorderLayout());
        root.setBackground(SURFACE);
        root.add(header(), BorderLayout.NORTH);
        root.add(body, BorderLayout.CENTER);

        d.setContentPane(root);
        d.getRootPane().setDefaultButton(run);
        d.getRootPane().registerKeyboardAction(e -> d.dispose(),
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
            JComponent.WHEN_IN_FOCUSED_WINDOW);

        d.pack();
        // Applied after pack so the packed height is kept while the width is raised to at least
        // 520 pixels.
        d.setMinimumSize(new Dimension(520, d.getHeight()));
        d.setLocationRelativeTo(null);
        // With no parameters there is no field to focus, and Run then closes the dialog at once
        // with true.
        if (!widgets.isEmpty()) widgets.get(0).focus();
        d.setVisible(true);
        return ok[0];
    }

    // ---- one row ----------------------------------------------------------

    private static final class Row {
        private final Value value;
        private final JLabel name;
        private final JTextField text;
        private final JComboBox<String> kind;
        private final JCheckBox none;

        /**
         * Places four widgets in columns 0 to 3 of row y; only the text column has weight and
         * horizontal fill, so it takes any width beyond the packed size, such as the 520-pixel
         * minimum.
         */
        Row(final JPanel grid, final int y, final Value value) {
            this.value = value;
            name = new JLabel(value.name);
            name.setForeground(KEY);
            name.setFont(new Font(Font.MONOSPACED, Font.BOLD, 12));

            text = new JTextField(value.text, 18);
            text.setBackground(SURFACE);
            text.setForeground(INK);
            text.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(GRID),
                BorderFactory.createEmptyBorder(4, 6, 4, 6)));

            kind = new JComboBox<>();
            for (NamedBinds.Kind k : KINDS) kind.addItem(pretty(k));
            // kindOf maps a remembered NULL or unknown kind to TEXT, because NULL is not in KINDS
            // and is shown by the check box instead; the match works on the pretty label strings.
            kind.setSelectedItem(pretty(kindOf(value)));
            kind.setBackground(SURFACE);
            kind.setForeground(INK);

            none = new JCheckBox("Null", value.isNull());
            none.setBackground(SURFACE);
            none.setForeground(MUTED);
            none.setFont(none.getFont().deriveFont(Font.PLAIN, 11f));
            none.addActionListener(e -> enable(!none.isSelected()));
            // Applies the starting state once, so a remembered NULL opens with the text and kind
            // disabled.
            enable(!none.isSelected());

            GridBagConstraints c = cell(0, y);
            c.anchor = GridBagConstraints.WEST;
            c.insets = new Insets(3, 0, 3, 10);
            grid.add(name, c);

            c = cell(1, y);
            c.weightx = 1;
            c.fill = GridBagConstraints.HORIZONTAL;
            grid.add(text, c);

            grid.add(kind, cell(2, y));
            grid.add(none, cell(3, y));
        }

        private static GridBagConstraints cell(int x, int y) {
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = x;
            c.gridy = y;
            c.insets = new Insets(3, 0, 3, 8);
            c.anchor = GridBagConstraints.WEST;
            return c;
        }

        /**
         * Disabling keeps the typed text in the field, and harvest still copies it, so it survives
         * a round trip through Null.
         */
        private void enable(boolean on) {
            text.setEnabled(on);
            kind.setEnabled(on);
            name.setForeground(on ? KEY : MUTED);
        }

        void focus() { text.requestFocusInWindow(); }

        /** Why this value cannot be used, or null when it can. */
        String complaint() {
            // A Null row always passes; otherwise the literal is built only to see whether
            // NamedBinds.literal throws, and the result is discarded.
            if (none.isSelected()) return null;
            try {
                NamedBinds.literal(chosen(), text.getText());
                return null;
            } catch (IllegalArgumentException e) {
                // The parameter name is prefixed, so a row named id yields "id: " followed by the
                // library's message.
                return value.name + ": " + e.getMessage();
            }
        }

        void harvest() {
            // Null wins over the chosen kind, but text is copied in both cases.
            value.kind = none.isSelected() ? NamedBinds.Kind.NULL.name()
                                           : chosen().name();
            value.text = text.getText();
        }

        private NamedBinds.Kind chosen() {
            // Combo items were added in KINDS order, so the index maps straight back; max with 0
            // turns a missing selection, index -1, into TEXT.
            return KINDS[Math.max(0, kind.getSelectedIndex())];
        }
    }

    // ---- kinds as the user sees them ---------------------------------------

    private static final NamedBinds.Kind[] KINDS = {
        NamedBinds.Kind.TEXT,
        NamedBinds.Kind.NUMBER,
        NamedBinds.Kind.DATE,
        NamedBinds.Kind.SQL,
    };

    /** The kind to offer first: what was remembered, else text. */
    private static NamedBinds.Kind kindOf(Value v) {
        try {
            // valueOf rejects an unknown name with IllegalArgumentException, which falls back to
            // TEXT below.
            NamedBinds.Kind k = NamedBinds.Kind.valueOf(v.kind);
            return k == NamedBinds.Kind.NULL ? NamedBinds.Kind.TEXT : k;
        } catch (IllegalArgumentException ignored) {
            return NamedBinds.Kind.TEXT;
        }
    }

    private static String pretty(NamedBinds.Kind k) {
        // SQL stays upper case; other kinds keep their first letter and lower the rest, so NUMBER
        // shows as "Number".
        return k == NamedBinds.Kind.SQL ? "SQL"
            : k.name().charAt(0) + k.name().substring(1).toLowerCase(Locale.ROOT);
    }

    // ---- pieces -----------------------------------------------------------

    private static JPanel header() {
        JPanel p = new JPanel(new BorderLayout());
        p.setBackground(BRAND);
        p.setBorder(BorderFactory.createEmptyBorder(12, 16, 12, 16));
        JLabel title = new JLabel("Parameter values");
        title.setForeground(BRAND_INK);
        title.setFont(title.getFont().deriveFont(Font.BOLD, 14f));
        JLabel side = new JLabel("remembered for next time");
        side.setForeground(MARK);
        side.setFont(side.getFont().deriveFont(Font.PLAIN, 11f));
        p.add(title, BorderLayout.WEST);
        p.add(side, BorderLayout.EAST);
        return p;
    }

    private static JLabel caption(String connection) {
        // The connection is named only when it is non-null and not blank; otherwise only the
        // generic sentence is shown.
        JLabel l = new JLabel(connection != null && !connection.isBlank()
            ? "This statement has parameters. Running on " + connection + "."
            : "This statement has parameters.");
        l.setForeground(MUTED);
        l.setFont(l.getFont().deriveFont(Font.PLAIN, 12f));
        return l;
    }

    private static JButton button(String text, boolean primary) {
        JButton b = new JButton(text);
        b.setFocusPainted(false);
        b.setOpaque(true);
        b.setContentAreaFilled(true);
        b.setBorderPainted(true);
        b.setBackground(primary ? PRIMARY : PLANE);
        b.setForeground(primary ? Color.WHITE : INK);
        b.setFont(b.getFont().deriveFont(primary ? Font.BOLD : Font.PLAIN, 12f));
        b.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(primary ? PRIMARY : GRID),
            BorderFactory.createEmptyBorder(6, 14, 6, 14)));
        return b;
    }
}
