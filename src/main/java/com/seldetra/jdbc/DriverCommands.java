package com.seldetra.jdbc;

import com.seldetra.core.err.LookupCommand;
import com.seldetra.fusion.rest.ServiceCommand;
import com.seldetra.license.LicenseReport;
import com.seldetra.license.SyncCommand;
import com.seldetra.support.SupportCommand;
import com.seldetra.worksheet.WorksheetCommand;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Commands that the driver answers itself rather than sending to Fusion.
 *
 * <p>They are SQL-shaped but not SQL, so the executor must catch them before the statement is
 * sent:</p>
 *
 * <pre>
 *   SHOW HISTORY                    the statements run so far, newest first
 *   CLEAR HISTORY                   forget them all
 *   SHOW QUERIES                    statements you have saved, by name
 *   SHOW QUERY &lt;name&gt;               print one of them
 *   SAVE QUERY &lt;name&gt;               keep the statement you just ran
 *   DELETE QUERY &lt;name&gt;             forget one
 *   RENAME QUERY &lt;name&gt; TO &lt;new&gt;
 *   SAVE HISTORY &lt;id&gt; AS &lt;name&gt;  keep one of those in the log
 *   SHOW VERSION                    the driver, and the Java it is running on
 *   HELP FDBC                       this list; HELP and LOOKUP ERROR too
 * </pre>
 *
 * <p>Matching is strict: "SHOW QUERYTOOL" is not "SHOW QUERIES", and only the exact
 * {@code SELECT * FROM FDBC_HISTORY} shape is answered as a virtual table.</p>
 */
public final class DriverCommands {

    private static final String SHOW_VERSION = "SHOW VERSION";
    private static final String SHOW_HISTORY = "SHOW HISTORY";
    private static final String SHOW_QUERIES = "SHOW QUERIES";
    private static final String CLEAR_HISTORY = "CLEAR HISTORY";

    // Two forms of the help command: the short product name and the long one.
    private static final String HELP_SHORT = "HELP FDBC";
    private static final String HELP_LONG = "HELP SELDETRA";

    private DriverCommands() {
    }

    /** True if {@code statement} is this phrase, ignoring case, spacing, and a trailing ';'. */
    public static boolean matches(String statement, String phrase) {
        if (statement == null) {
            return false;
        }
        String s = statement.strip();
        // Repeated so "SHOW HISTORY ; ;" still matches: each pass removes one ';' and the space
        // before the next.
        while (s.endsWith(";")) {
            s = s.substring(0, s.length() - 1).strip();
        }
        // Collapsing whitespace makes "SHOW   HISTORY" and a tab or newline between words equal
        // the one-space phrase. The comparison is whole-string, so "SHOW QUERYTOOL" is not "SHOW
        // QUERIES".
        return s.replaceAll("\\s+", " ").equalsIgnoreCase(phrase);
    }

    public static boolean isShowVersion(String statement) {
        return matches(statement, SHOW_VERSION);
    }

    public static boolean isShowHistory(String statement) {
        return matches(statement, SHOW_HISTORY);
    }

    public static boolean isShowQueries(String statement) {
        return matches(statement, SHOW_QUERIES);
    }

    public static boolean isClearHistory(String statement) {
        return matches(statement, CLEAR_HISTORY);
    }

    /** Whatever followed the phrase, or null when it stood alone or the statement is not it. */
    public static String argumentOf(String statement, String phrase) {
        if (statement == null) {
            return null;
        }

        String s = statement.strip();
        while (s.endsWith(";")) {
            s = s.substring(0, s.length() - 1).strip();
        }

        // Runs of whitespace collapse to one space, in the phrase and in the argument alike.
        String collapsed = s.replaceAll("\\s+", " ");

        // Needs at least the phrase, one space and one character. For "SAVE QUERY" (10 chars)
        // anything of 11 chars or fewer has no argument and returns null.
        if (collapsed.length() <= phrase.length() + 1) {
            return null;
        }
        // The character after the phrase must be the space, so "SAVE QUERYX" is not read as SAVE
        // QUERY with argument "X".
        if (!collapsed.substring(0, phrase.length()).equalsIgnoreCase(phrase)
                || collapsed.charAt(phrase.length()) != ' ') {
            return null;
        }

        // The argument keeps its own case; only the phrase is compared ignoring case.
        String argument = collapsed.substring(phrase.length() + 1).strip();
        return argument.isEmpty() ? null : argument;
    }

    // An argument to SAVE QUERY that contains the word FROM is not taken as a name.
    private static final Pattern FROM = Pattern.compile("\\bFROM\\b", Pattern.CASE_INSENSITIVE);

    public static String saveQueryName(String statement) {
        String name = argumentOf(statement, "SAVE QUERY");
        // A SAVE QUERY whose argument holds FROM as a whole word gives null here, so it does not
        // count as a driver command by this test.
        return name != null && !FROM.matcher(name).find() ? name : null;
    }

    public static String showQueryName(String statement) {
        return argumentOf(statement, "SHOW QUERY");
    }

    // The one shape answered as a virtual table: SELECT * FROM [schema.]FDBC_HISTORY or FDBC_QUERIES.
    private static final Pattern VIRTUAL = Pattern.compile(
            "(?i)^SELECT\\s+\\*\\s+FROM\\s+(?:[A-Z0-9_$#]+\\.)?(FDBC_HISTORY|FDBC_QUERIES)$");

    // The names of the virtual tables.
    public static final String TABLE_HISTORY = "FDBC_HISTORY";
    public static final String TABLE_QUERIES = "FDBC_QUERIES";

    /**
     * Which of the query tables a statement asks for, or null.
     *
     * <p>Only the exact shape is accepted: {@code SELECT * FROM FDBC_QUERIES}, nothing more. A
     * WHERE, a column list or a join is not recognised at all.</p>
     */
    public static String virtualTable(String statement) {
        // Matched against the flattened statement, so spacing and trailing ';' do not matter, but
        // any extra clause fails the anchored pattern.
        Matcher m = VIRTUAL.matcher(flatten(statement));
        // Upper-cased so "fdbc_history" gives the same TABLE_HISTORY constant a caller can compare
        // against.
        return m.matches() ? m.group(1).toUpperCase(Locale.ROOT) : null;
    }

    /**
     * True when the statement names one of the tables but is not the shape we answer, such as
     * one with a WHERE, a column list or a join.
     */
    public static boolean namesVirtualTable(String statement) {
        // A plain substring test, so a table name such as MY_FDBC_HISTORY_X also counts as naming
        // one.
        String s = flatten(statement).toUpperCase(Locale.ROOT);
        return (s.contains(TABLE_HISTORY) || s.contains(TABLE_QUERIES))
                && virtualTable(statement) == null;
    }

    // The statement stripped of trailing ';' with whitespace collapsed; "" for null.
    private static String flatten(String statement) {
        if (statement == null) {
            return "";
        }
        String s = statement.strip();
        while (s.endsWith(";")) {
            s = s.substring(0, s.length() - 1).strip();
        }
        return s.replaceAll("\\s+", " ");
    }

    /** The name after SHOW VERSIONS, or null. */
    public static String showVersionsName(String statement) {
        return argumentOf(statement, "SHOW VERSIONS");
    }

    /** The name after PUBLISH QUERY, or null. */
    public static String publishQueryName(String statement) {
        return argumentOf(statement, "PUBLISH QUERY");
    }

    public static String runQueryName(String statement) {
        return argumentOf(statement, "RUN QUERY");
    }

    /** The name after DELETE QUERY, or REMOVE QUERY if that is what you typed, or null. */
    public static String deleteQueryName(String statement) {
        // DELETE QUERY is tried first; REMOVE QUERY is looked at only when that gives nothing.
        String delete = argumentOf(statement, "DELETE QUERY");
        return delete != null ? delete : argumentOf(statement, "REMOVE QUERY");
    }

    /**
     * Splits {@code RENAME QUERY <name> TO <new-name>} into the two halves, or null.
     *
     * <p>The separator is the first {@code " TO "}; everything after it is the new name.</p>
     */
    public static String[] renameQuery(String statement) {
        String rest = argumentOf(statement, "RENAME QUERY");
        if (rest == null) {
            return null;
        }
        // The lazy first group makes the split fall on the first " TO ". "a TO b TO c" gives {"a",
        // "b TO c"}.
        Matcher m = RENAME_TO.matcher(rest);
        if (!m.matches()) {
            return null;
        }
        String from = m.group(1).strip();
        String to = m.group(2).strip();
        // A name of only spaces on either side is refused.
        return from.isEmpty() || to.isEmpty() ? null : new String[]{from, to};
    }

    private static final Pattern RENAME_TO = Pattern.compile("^(.+?)\\s+TO\\s+(.+)$",
            Pattern.CASE_INSENSITIVE);

    /** Splits {@code SAVE HISTORY <id> AS <name>} into {id, name}, or null. The id is all digits. */
    public static String[] saveFromHistory(String statement) {
        String rest = argumentOf(statement, "SAVE HISTORY");
        if (rest == null) {
            return null;
        }
        Matcher m = SAVE_AS.matcher(rest);
        // Group 1 is all digits, so it needs no strip. "SAVE HISTORY 1042 AS weekly" gives
        // {"1042", "weekly"}.
        return m.matches() ? new String[]{m.group(1), m.group(2).strip()} : null;
    }

    private static final Pattern SAVE_AS = Pattern.compile("^(\\d+)\\s+AS\\s+(.+)$",
            Pattern.CASE_INSENSITIVE);

    /** True for HELP, HELP FDBC, HELP SELDETRA, SHOW HELP, or the same with a ;. */
    public static boolean isHelp(String statement) {
        // Exact phrases only; "HELP ME" is not help.
        return matches(statement, HELP_SHORT)
                || matches(statement, HELP_LONG)
                || matches(statement, "SHOW HELP")
                || matches(statement, "HELP");
    }

    /** True if the statement is one of ours rather than SQL for Fusion. */
    public static boolean isDriverCommand(String statement) {
        // The order only decides which test runs first. A true from any of them keeps the
        // statement from being sent to Fusion.
        return isHelp(statement)
                || isShowVersion(statement)
                || isShowHistory(statement)
                || isShowQueries(statement)
                || isClearHistory(statement)
                || saveQueryName(statement) != null
                || showQueryName(statement) != null
                || runQueryName(statement) != null
                || deleteQueryName(statement) != null
                || renameQuery(statement) != null
                || saveFromHistory(statement) != null
                || showVersionsName(statement) != null
                || publishQueryName(statement) != null
                || LookupCommand.isLookupCommand(statement)
                || SupportCommand.isSupportCommand(statement)
                || LicenseReport.isCommand(statement)
                || ServiceCommand.isServiceCommand(statement)
                || WorksheetCommand.isWorksheetCommand(statement)
                || SyncCommand.isSyncCommand(statement)
                || ServiceCommand.registrationId(statement) != null;
    }

    /**
     * The driver identity shown by {@code SHOW VERSION}, as a list of {label, value} rows.
     */
    public static List<String[]> versionRows() {
        List<String[]> rows = new ArrayList<>();
        rows.add(new String[]{"Driver", "Fusion DB Connect 7.1"});
        // Each property has a "?" fallback so a missing one never puts "null" in the row.
        rows.add(new String[]{"Java", System.getProperty("java.version", "?")
                + "  (" + System.getProperty("java.vendor", "?") + ")"});
        rows.add(new String[]{"Java home", System.getProperty("java.home", "?")});
        rows.add(new String[]{"OS", System.getProperty("os.name", "?") + " "
                + System.getProperty("os.version", "") + "  ("
                + System.getProperty("os.arch", "?") + ")"});
        return rows;
    }

    // Each pair is {what to type, what it does}.
    private static final String[][] COMMANDS = {
        {"SHOW LICENSE",                 "Display your license, what it allows, and when it ends"},
        {"SHOW VERSION",                 "The driver version, and the Java it is running on"},
        {"REGISTER <subscription>",      "Register this machine against your subscription id"},
        {"SERVICE",                      "Open the Fusion REST console"},
        {"QUERYTOOL",                    "Open the query worksheet; QUERYTOOL <connection> picks one"},
        {"SUPPORT",                      "Raise a support request, and read the answers. Professional and Enterprise"},
        {"SYNC",                         "Check in with Example Vendor now: report your Fusion instances, collect any certificates. CHECKIN works too"},
        {"HELP",                         "This list. HELP FDBC and SHOW HELP work too"},
        {"LOOKUP ERROR <code>",          "Explain an FDBC-nnnn message. Works with no internet"},
        {"SHOW HISTORY",                 "The queries you have run on this desktop, newest first"},
        {"SAVE QUERY <name>",            "Keep the statement you just ran, under a name"},
        {"SAVE HISTORY <id> AS <name>",  "Keep one of the queries listed by SHOW HISTORY"},
        {"SHOW QUERIES",                 "Your saved queries"},
        {"SHOW QUERY <name>",            "Print one of them"},
        {"RUN QUERY <name>",             "Run one of them"},
        {"RENAME QUERY <name> TO <name>", "Give one of them a different name"},
        {"DELETE QUERY <name>",          "Forget one of them. REMOVE QUERY works too"},
        {"SHOW VERSIONS <name>",         "Every change made to one of them, on any machine"},
        {"PUBLISH QUERY <name>",         "Share one with everyone on your account"},
        {"CLEAR HISTORY",                "Forget every query this desktop has recorded"},
    };

    /** Sample values that stand in for the placeholders in COMMANDS. */
    private static final String[][] PLACEHOLDERS = {
        {"<subscription>", "SUB-12345"},
        {"<id>", "1042"},
        {"<name>", "sample-name"},
        {"<code>", "FDBC-3003"},
    };

    /** All the commands, each with what it does, for the in-session listing. */
    public static List<String[]> reference() {
        List<String[]> rows = new ArrayList<>();
        for (String[] r : COMMANDS) {
            // Copied into fresh arrays so a caller that edits a row cannot change COMMANDS.
            rows.add(new String[]{r[0], r[1]});
        }
        // An all-blank row; text() prints it as an empty line between the commands and the links.
        rows.add(new String[]{"", ""});
        rows.add(new String[]{"Your subscription", "https://www.driver-vendor.example -- 'Log In' in the menu"});
        rows.add(new String[]{"Your payments", "https://www.driver-vendor.example -- the Stripe icon in the menu"});
        return rows;
    }

    /** The commands with their placeholders filled in with sample values. */
    public static List<String> advertised() {
        List<String> out = new ArrayList<>();
        for (String[] r : COMMANDS) {
            String s = r[0];
            for (String[] p : PLACEHOLDERS) {
                // Every placeholder is tried on every command. "RENAME QUERY <name> TO <name>"
                // gives "RENAME QUERY sample-name TO sample-name".
                s = s.replace(p[0], p[1]);
            }
            out.add(s.strip());
        }
        return out;
    }

    /** The rows as plain text in two aligned columns; a blank row becomes an empty line. */
    public static String text(List<String[]> rows) {
        int width = 0;
        for (String[] r : rows) {
            // The first column is padded to the longest label so the second column lines up.
            width = Math.max(width, r[0].length());
        }
        StringBuilder out = new StringBuilder(512);
        for (String[] r : rows) {
            // Only a row blank in both columns is a spacer; a row with an empty label still prints
            // padded.
            boolean spacer = r[0].isBlank() && r[1].isBlank();
            out.append(spacer ? System.lineSeparator()
                    : String.format(Locale.ROOT, "%-" + width + "s  %s%n", r[0], r[1]));
        }
        return out.toString();
    }
}
