package com.seldetra.cli;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The command line: a command word followed by {@code --name value} options,
 * presence-only flags and positional words. The first unknown or malformed
 * option is reported as a {@link UsageException}, with the nearest known
 * option offered when one is close.
 */
final class Args {

    /** The first argument, or null when the first argument is an option. */
    private final String command;
    private final Map<String, String> options = new LinkedHashMap<>();
    private final Set<String> given = new LinkedHashSet<>();
    private final List<String> positional = new ArrayList<>();

    private Args(String command) { this.command = command; }

    static Args parse(String[] argv) throws UsageException {
        if (argv.length == 0) return new Args(null);
        // A first word that starts with "--" is an option, so there is no command and parsing
        // starts at index 0.
        Args a = new Args(argv[0].startsWith("--") ? null : argv[0]);
        int i = a.command == null ? 0 : 1;
        while (i < argv.length) {
            String tok = argv[i];
            String name;
            // Short aliases are checked before the dash tests, so "-o" maps to --out instead of
            // being rejected as a one-dash option.
            if (SHORTS.containsKey(tok)) {
                name = SHORTS.get(tok);
            } else if (tok.startsWith("--")) {
                name = tok.substring(2);
            } else if (tok.startsWith("-D")) {
                // This must come before the one-dash test below, which would otherwise report -Dx
                // as an unknown option.
                throw new UsageException("[" + tok + "] is a Java system property, and it has"
                        + " to come BEFORE -jar:\n\n    java " + tok + " -jar LorreVexJdbc.jar ...\n\n"
                        + "Anything after -jar is passed to this tool, not to Java.");
            } else if (tok.length() > 1 && tok.charAt(0) == '-') {
                throw new UsageException("Unknown option ["+tok+"]. Options take two dashes,"
                        + " as in --"+tok.substring(1)+".");
            } else {
                a.positional.add(tok);
                i++;
                continue;
            }
            // The token "--" leaves an empty name.
            if (name.isEmpty()) throw new UsageException("'--' on its own is not an option.");
            if (!KNOWN.contains(name))
                throw new UsageException("Unknown option [--"+name+"]."+nearest(name)
                        +"\n\nRun with  help  to see them all.");
            // Recorded before the value check, so has() is true even for an option later given a
            // value.
            a.given.add(name);
            if (FLAGS.contains(name)) { a.options.put(name, "true"); i++; }
            else if (i + 1 < argv.length) { a.options.put(name, argv[i + 1]); i += 2; }
            else throw new UsageException("--"+name+" needs a value.");
        }
        return a;
    }

    String command() { return command; }
    /** Positional words after the command. */
    List<String> positional() { return positional; }
    boolean has(String key) { return given.contains(key); }
    boolean flag(String key) { return "true".equals(options.get(key)); }
    String get(String key) { return options.get(key); }
    /**
     * An empty value counts as absent here, while get(key) returns it as is.
     */
    String get(String key, String dflt) { String v = options.get(key); return v == null || v.isEmpty() ? dflt : v; }

    /** @throws UsageException naming the option if it is absent or blank. */
    String require(String key) throws UsageException {
        String v = options.get(key);
        if (v == null || v.isBlank()) throw new UsageException("--"+key+" is required.");
        return v;
    }

    /** @param dflt returned when absent or blank; a value that is not a whole
     *  number throws UsageException. */
    int getInt(String key, int dflt) throws UsageException {
        String v = options.get(key);
        // Surrounding spaces are trimmed, so " 50 " reads as 50; "5.0" throws.
        if (v == null || v.isBlank()) return dflt;
        try { return Integer.parseInt(v.trim()); }
        catch (NumberFormatException e) {
            throw new UsageException("--"+key+" must be a whole number, not ["+v+"].");
        }
    }

    /** Every known option name, flags included. */
    private static final Set<String> KNOWN = Set.of(
            "connection", "host", "url", "user", "password", "password-file",
            "sql", "sql-file", "encoding", "format", "null", "out", "out-dir", "open-with", "max-rows",
            "id", "name", "idle", "no-header", "allow-capped", "bom", "help", "version",
            "quiet", "detached");
    /** Presence-only flags: they take no value and are stored as "true". */
    private static final Set<String> FLAGS =
            Set.of("no-header", "allow-capped", "bom", "help", "version",
                   "quiet", "detached");
    private static final Map<String, String> SHORTS = Map.of("-o", "out");

    /** The closest known option within two edits, as a hint, or empty. */
    private static String nearest(String unknown) {
        String best = null;
        int bestD = Integer.MAX_VALUE;
        for (String known : KNOWN) {
            int d = distance(unknown, known);
            // Strict less-than keeps the first of equal-distance names, and Set.of gives no fixed
            // iteration order, so a tie may name either.
            if (d < bestD) { bestD = d; best = known; }
        }
        // Example: "ouput" is two edits from "out", so it still gets the hint; anything more
        // than two edits apart gets no hint.
        return best != null && bestD <= 2 ? " Did you mean --" + best + "?" : "";
    }

    /** Levenshtein edit distance. */
    private static int distance(String a, String b) {
        // Two rolling rows keep memory at O(length of b) rather than a full matrix.
        int[] prev = new int[b.length() + 1], cur = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) prev[j] = j;
        for (int i = 1; i <= a.length(); i++) {
            cur[0] = i;
            for (int j = 1; j <= b.length(); j++)
                cur[j] = Math.min(prev[j - 1] + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1),
                        Math.min(prev[j] + 1, cur[j - 1] + 1));
            // Swapping leaves the last computed row in prev, which is why the result is read from
            // prev.
            int[] t = prev; prev = cur; cur = t;
        }
        return prev[b.length()];
    }

    /** A user mistake, message ready to print. */
    static final class UsageException extends Exception {
        private static final long serialVersionUID = 1L;
        UsageException(String message) { super(message); }
    }
}
