package com.seldetra.dialect;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Recognises Oracle named binds - {@code :name} - and replaces them with literals.
 *
 * <p>Quoted strings, quoted names, comments and {@code ::} casts are passed through
 * untouched, so a colon inside them is never taken for a bind.</p>
 */
public final class NamedBinds {

    private NamedBinds() {
    }

    /** How a bind becomes a literal. */
    public enum Kind {
        /** Quoted, with any single quote doubled. */
        TEXT,
        /** Laid down as the number it is. */
        NUMBER,
        /** Given as an ISO date or a date and time. */
        DATE,
        /** Spliced in as SQL: a subquery, or a plain expression. */
        SQL,
        /** {@code NULL}. */
        NULL
    }

    /**
     * The names a statement binds, in first-appearance order and without repeats.
     *
     * <p>A repeated name is one bind, written once.</p>
     */
    public static List<String> namesIn(final String text) {
        final LinkedHashSet<String> names = new LinkedHashSet<>();
        scan(text, null, names);
        // Copied to a list so callers get first-appearance order with repeats already dropped.
        return new ArrayList<>(names);
    }

    /**
     * {@code statement} with every bind whose name appears in {@code values} replaced by
     * the value given for it.
     *
     * <p>A name with no entry is left where it is.</p>
     */
    public static String fill(final String text, final Map<String, String> values) {
        final StringBuilder out = new StringBuilder(text.length() + 64);
        // A null name carries text to pass through unchanged; a named part is replaced only when
        // values has an entry, otherwise its original ":name" text is kept.
        scan(text, (name, literal) -> {
            if (name == null) {
                out.append(literal);
            } else {
                out.append(values.getOrDefault(name, literal));
            }
        }, null);
        return out.toString();
    }

    /**
     * Walks the statement and reports what it is made of.
     *
     * <p>Anything quoted or commented passes through untouched, because a colon inside it
     * is a colon, not a bind.</p>
     */
    private static void scan(final String text, final Sink sink, final Set<String> names) {
        if (text == null) {
            return;
        }
        int i = 0;
        while (i < text.length()) {
            final char c = text.charAt(i);
            final int skipped = skip(text, i);
            if (skipped > i) {
                copy(sink, text, i, skipped);
                i = skipped;
                continue;
            }
            // Checked before the single-colon case, otherwise the second colon would start a bind.
            if (c == ':' && i + 1 < text.length() && text.charAt(i + 1) == ':') {
                // A cast. Without this "::int" would read as a bind called "int".
                copy(sink, text, i, i + 2);
                i += 2;
                continue;
            }
            if (c == ':') {
                final int end = endOfName(text, i);
                // A colon not followed by a name is copied through as one plain character by the
                // fallback below.
                if (end > i + 1) {
                    final String name = text.substring(i + 1, end);
                    if (names != null) {
                        names.add(name);
                    }
                    if (sink != null) {
                        sink.bind(name, text.substring(i, end));
                    }
                    i = end;
                    continue;
                }
            }
            copy(sink, text, i, i + 1);
            i++;
        }
    }

    /**
     * Where the quoted string, quoted name or comment that starts at {@code i} ends, or {@code i}
     * when none starts there. Nothing inside one is a bind or a {@code ?} parameter.
     */
    public static int skip(final String text, final int i) {
        final char c = text.charAt(i);
        if (c == '\'') {
            return endOfString(text, i);
        }
        if (c == '"') {
            return endOfQuotedName(text, i);
        }
        // A line comment runs to the newline, which is left for the main loop; an unclosed
        // block comment or string runs to the end of the text.
        if (c == '-' && i + 1 < text.length() && text.charAt(i + 1) == '-') {
            final int end = text.indexOf('\n', i);
            return end < 0 ? text.length() : end;
        }
        if (c == '/' && i + 1 < text.length() && text.charAt(i + 1) == '*') {
            final int close = text.indexOf("*/", i + 2);
            return close < 0 ? text.length() : close + 2;
        }
        return i;
    }

    private static void copy(final Sink sink, final String text, final int from, final int to) {
        if (sink != null) {
            sink.bind(null, text.substring(from, to));
        }
    }

    private static int endOfName(final String text, final int colon) {
        int i = colon + 1;
        if (i >= text.length()) {
            return colon + 1;
        }
        // The first character after the colon cannot be '$' or '#', although later ones can:
        // ":a$1" is a bind, ":$a" is not.
        if (!Character.isLetterOrDigit(text.charAt(i)) && text.charAt(i) != '_') {
            return colon + 1;
        }
        while (i < text.length()) {
            final char c = text.charAt(i);
            if (!Character.isLetterOrDigit(c) && c != '_' && c != '$' && c != '#') {
                break;
            }
            i++;
        }
        return i;
    }

    private static int endOfString(final String text, final int open) {
        int i = open + 1;
        while (i < text.length()) {
            if (text.charAt(i) == '\'') {
                // A doubled quote is an escaped quote inside the string, so both are skipped and
                // the string goes on.
                if (i + 1 < text.length() && text.charAt(i + 1) == '\'') {
                    i++;
                } else {
                    return i + 1;
                }
            }
            i++;
        }
        return text.length();
    }

    private static int endOfQuotedName(final String text, final int open) {
        final int close = text.indexOf('"', open + 1);
        return close < 0 ? text.length() : close + 1;
    }

    private interface Sink {
        void bind(String name, String text);
    }

    /**
     * {@code value} as a SQL literal.
     *
     * @param kind  how to interpret it
     * @param value the text the caller gave; ignored when {@code kind} is {@link Kind#NULL}
     * @return the literal, ready to sit in a statement
     * @throws IllegalArgumentException if {@code value} cannot be a {@code kind}
     */
    public static String literal(final Kind kind, final String value) {
        // A null value gives NULL whatever kind was asked for.
        if (kind == Kind.NULL || value == null) {
            return "NULL";
        }
        final String v = value.trim();
        switch (kind) {
            case NUMBER:
                // Accepts forms like "-12", "3.", ".5" and "1e-3"; the trimmed text is returned
                // as-is, with no reformatting.
                if (!v.matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?")) {
                    throw new IllegalArgumentException("[" + value + "] is not a number."
                            + " Use Text to send it as one, or tick Null.");
                }
                return v;
            case DATE:
                return date(v);
            case SQL:
                if (v.isEmpty()) {
                    throw new IllegalArgumentException("There is no SQL to put here.");
                }
                return v;
            case TEXT:
            default:
                // Quotes the untrimmed value, so surrounding spaces stay part of the text.
                return quote(value);
        }
    }

    private static String date(final String v) {
        if (v.matches("\\d{4}-\\d{2}-\\d{2}")) {
            return "TO_DATE('" + v + "', 'YYYY-MM-DD')";
        }
        if (v.matches("\\d{4}-\\d{2}-\\d{2}[ T]\\d{2}:\\d{2}(:\\d{2})?")) {
            final String s = v.replace('T', ' ');
            // Both date and time shapes use one format mask; a 16-character value such as
            // "2026-10-20 14:30" gets ":00" appended to fit it.
            return "TO_DATE('" + (s.length() == 16 ? s + ":00" : s) + "', 'YYYY-MM-DD HH24:MI:SS')";
        }
        throw new IllegalArgumentException("[" + v + "] is not a date."
                + " Write it as 2026-10-20, or 2026-10-20 14:30.");
    }

    /** A SQL string literal, with any quote inside it doubled. */
    public static String quote(final String value) {
        return "'" + value.replace("'", "''") + "'";
    }
}
