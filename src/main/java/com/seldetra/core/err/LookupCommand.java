package com.seldetra.core.err;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * {@code LOOKUP ERROR <code>}: explains an FDBC code from {@link FdbcError}, with no network.
 *
 * <p>The code may be written as {@code FDBC-2010}, {@code fdbc#2010} or {@code 2010}, as
 * {@link FdbcError#byCode} reads it; the rest of a pasted "Details:" line after it is ignored.</p>
 */
public final class LookupCommand {

    /** The command, its code if any, and trailing {@code ;}s; case and spacing are free. */
    private static final Pattern COMMAND = Pattern.compile(
            "\\s*LOOKUP\\s+ERROR(?:\\s+([^\\s;]+)[^;]*)?[\\s;]*", Pattern.CASE_INSENSITIVE);

    private LookupCommand() {
    }

    /** True for {@code LOOKUP ERROR}, with or without a code after it. */
    public static boolean isLookupCommand(String statement) {
        // The whole statement must match, so "LOOKUP ERRORS" or text before LOOKUP is not the
        // command.
        return statement != null && COMMAND.matcher(statement).matches();
    }

    /** The code named by the command, or null when it names none or is not the command. */
    public static String codeIn(String statement) {
        if (statement == null) {
            return null;
        }
        Matcher m = COMMAND.matcher(statement);
        // For example, "lookup error FDBC-2010 Details: x;" gives "FDBC-2010". Group 1 is null
        // when no code follows ERROR.
        return m.matches() ? m.group(1) : null;
    }

    /**
     * The code explained as PROPERTY, VALUE rows: code, SQLState, summary, action (when it has
     * one), detail and the page about it online. An unknown or missing code gives one row saying
     * how to ask.
     */
    public static List<String[]> rows(String code) {
        List<String[]> rows = new ArrayList<>();
        FdbcError e = FdbcError.byCode(code);
        if (e == null) {
            rows.add(new String[] {"Lookup", unknown(code)});
            return rows;
        }
        rows.add(new String[] {"Code", e.code()});
        rows.add(new String[] {"SQLState", e.sqlState()});
        rows.add(new String[] {"Summary", e.summary()});
        // The Action row is left out when the error has no action.
        if (e.action() != null) {
            rows.add(new String[] {"Action", e.action()});
        }
        // Stripped so leading and trailing blank lines do not show in the output.
        rows.add(new String[] {"Detail", e.detail().strip()});
        rows.add(new String[] {"Online", FdbcError.SITE + e.code()});
        return rows;
    }

    /** The same explanation as text for a terminal, ending in a newline. */
    public static String text(String code) {
        FdbcError e = FdbcError.byCode(code);
        if (e == null) {
            return unknown(code) + "\n";
        }
        StringBuilder out = new StringBuilder(1024)
                .append(e.code()).append("  (SQLState ").append(e.sqlState()).append(")\n\n")
                .append(e.summary()).append("\n\n");
        if (e.action() != null) {
            out.append(e.action()).append("\n\n");
        }
        return out.append(e.detail().strip()).append("\n\n")
                .append(FdbcError.SITE).append(e.code()).append('\n').toString();
    }

    private static String unknown(String code) {
        String how = "Give the code from the message, as in  LOOKUP ERROR FDBC-3003  "
                + "(on the command line:  lookup FDBC-3003).";
        // A null or blank code gets only the how-to text. Any other code is shown stripped and in
        // brackets.
        return code == null || code.isBlank() ? how
                : "[" + code.strip() + "] is not a Fusion DB Connect error code. " + how;
    }
}
