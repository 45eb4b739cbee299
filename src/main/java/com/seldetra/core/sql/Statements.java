package com.seldetra.core.sql;

import com.seldetra.dialect.NamedBinds;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a script into its statements at each {@code ;} that is not inside a quoted string, a
 * quoted name, or a comment.
 *
 * <p>A statement keeps its comments (a {@code /*CHUNK ...*&#47;} hint is one) but not the
 * {@code ;} that ends it. A piece holding nothing but whitespace and comments is no
 * statement.</p>
 */
public final class Statements {

    private Statements() {
    }

    /** One statement of a script, and where its piece of the script lies. */
    public static class Span {
        /** The statement, trimmed, without its {@code ;}. */
        public final String sql;
        /** The piece of the script it owns: from the end of the one before to its own {@code ;}. */
        private final int from;
        private final int to;

        /**
         * Package-private, so spans come only from all().
         */
        Span(String sql, int from, int to) {
            this.sql = sql;
            this.from = from;
            this.to = to;
        }
    }

    /** Every statement of the script, in order; none for null, blank or comment-only text. */
    public static List<Span> all(String script) {
        List<Span> out = new ArrayList<>();
        if (script == null) {
            return out;
        }
        int start = 0;
        boolean code = false;
        int i = 0;
        while (i < script.length()) {
            char c = script.charAt(i);
            // A result past i means a comment, quoted string or quoted name starting at i was
            // passed whole. A ';' inside it therefore never splits.
            int skipped = NamedBinds.skip(script, i);
            if (skipped > i) {
                // A comment is no code; a quoted string or name is.
                code |= c == '\'' || c == '"';
                i = skipped;
            } else if (c == ';') {
                add(out, script, start, i, code);
                start = i + 1;
                code = false;
                i++;
            } else {
                code |= !Character.isWhitespace(c);
                i++;
            }
        }
        // The last piece needs no ';': "select 1" alone is one statement.
        add(out, script, start, script.length(), code);
        return out;
    }

    /**
     * The statement whose piece of the script holds the cursor (a character offset; just after a
     * {@code ;} still counts as that statement's), or null where that piece is no statement.
     */
    public static Span at(String script, int cursor) {
        for (Span span : all(script)) {
            // Spans are in order, so the first one ending at or after the cursor is the only
            // candidate. In "a; ;b" the blank middle piece has no span. A cursor at 3 reaches b's
            // span (4 to 5), falls before it, and gets null.
            if (cursor <= span.to) {
                return cursor >= span.from ? span : null;
            }
        }
        return null;
    }

    private static void add(List<Span> out, String script, int from, int to, boolean code) {
        // For the last piece, to is already the script's end and there is no ';' to own, hence the
        // cap below.
        if (code) {
            // The piece owns its ';', so a cursor just after it still finds this statement.
            out.add(new Span(script.substring(from, to).trim(), from, Math.min(to + 1, script.length())));
        }
    }
}
