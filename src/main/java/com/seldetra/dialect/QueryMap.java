package com.seldetra.dialect;

import com.lorrevex.cloudjdbc.oracle.SqlMapSaas;
import com.lorrevex.cloudjdbc.oracle.absBaseMap;
import com.seldetra.core.err.FdbcError;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The catalogue SQL a client's schema browser sends, in the dialect the driver reports itself as
 * (Sybase system tables, or information_schema for the MySQL identity), and its Oracle dictionary
 * form.
 *
 * <p>A recognised statement comes back translated, marked {@link Translation#catalog}. Catalogue
 * SQL with no translation is refused (FDBC-5014) rather than sent on to fail on a table the user
 * never named. Everything else passes unchanged.</p>
 */
public final class QueryMap {

    /** A string literal of the client's statement, taken over into the translation as it was. */
    private static final String LITERAL = "('(?:[^']|'')*')";

    /** Names of the Sybase system tables and the information schema: catalogue SQL. */
    private static final Pattern CATALOGUE = Pattern.compile(
            "\\b(?:information_schema\\s*\\.|(?:master\\s*\\.\\s*(?:dbo)?\\s*\\.\\s*)?sys(?:databases|objects|columns"
                    + "|users|types|indexes|comments|procedures|logins|keys|references|constraints|protects)\\b)",
            Pattern.CASE_INSENSITIVE);

    /** One recognised shape: the client's statement, and the dictionary SQL its literals go into. */
    private record Entry(Pattern client, String oracle) {
    }

    /**
     * Order matters: translated returns the first entry whose pattern matches the whole statement,
     * so a broader shape added earlier would hide a narrower one after it.
     */
    private static final List<Entry> ENTRIES = new ArrayList<>();

    static {
        // The information_schema forms, answered with the older driver's dictionary queries, whose
        // "?" take the client's literals in the same order.
        entry(absBaseMap.schemaquery, SqlMapSaas.schemaqueryActual);
        entry(absBaseMap.tablesquery, SqlMapSaas.tablesqueryActual);
        entry(absBaseMap.viewsquery, SqlMapSaas.viewsqueryActual);
        entry(absBaseMap.viewcolsquery, SqlMapSaas.viewcolsqueryActual);
        entry(absBaseMap.colquery, SqlMapSaas.colqueryActual);
        entry(absBaseMap.viewcolmetaquery, SqlMapSaas.viewcolmetaqueryActual);
        entry(absBaseMap.viewdefinitionquery, SqlMapSaas.viewdefinitionqueryActual);
        entry(absBaseMap.viewproceduresquery, SqlMapSaas.viewproceduresqueryActual);
        entry(absBaseMap.viewfunctionsquery, SqlMapSaas.viewfunctionsqueryActual);
        entry(absBaseMap.viewtriggersquery, SqlMapSaas.viewtriggersqueryActual);
        entry(absBaseMap.proceduredefquery, SqlMapSaas.proceduredefqueryActual);
        // The Sybase system tables: databases and users are Oracle's users (schemas), sysobjects'
        // tables and views are the dictionary's, and syscolumns gives the columns of one object.
        String users = "SELECT USERNAME NAME FROM ALL_USERS ORDER BY USERNAME";
        // Both sysdatabases and sysusers answer with the same list of Oracle users.
        ENTRIES.add(new Entry(sybase("select name from (?:master\\s*\\.\\s*(?:dbo)?\\s*\\.\\s*)?sysdatabases"
                + "(?: order by name)?"), users));
        ENTRIES.add(new Entry(sybase("select name from (?:dbo\\s*\\.\\s*)?sysusers(?: order by name)?"), users));
        ENTRIES.add(new Entry(sybase("select name from (?:dbo\\s*\\.\\s*)?sysobjects where type\\s*=\\s*'U'"
                + "(?: order by name)?"), "SELECT TABLE_NAME NAME FROM ALL_TABLES ORDER BY TABLE_NAME"));
        ENTRIES.add(new Entry(sybase("select name from (?:dbo\\s*\\.\\s*)?sysobjects where type\\s*=\\s*'V'"
                + "(?: order by name)?"), "SELECT VIEW_NAME NAME FROM ALL_VIEWS ORDER BY VIEW_NAME"));
        // The one captured literal, quotes included, replaces the "?" in UPPER(?), so
        // object_id('emp') gives TABLE_NAME = UPPER('emp').
        ENTRIES.add(new Entry(sybase("select name from (?:dbo\\s*\\.\\s*)?syscolumns where id\\s*=\\s*object_id\\s*\\(\\s*"
                + LITERAL + "\\s*\\)(?: order by colid)?"),
                "SELECT COLUMN_NAME NAME FROM ALL_TAB_COLUMNS WHERE TABLE_NAME = UPPER(?) ORDER BY COLUMN_ID"));
    }

    private QueryMap() {
    }

    /** What to run for a statement, and whether it reads the catalogue. */
    public static final class Translation {
        public final boolean catalog;
        public final String sql;

        Translation(boolean catalog, String sql) {
            this.catalog = catalog;
            this.sql = sql;
        }
    }

    /**
     * The statement to run: a recognised catalogue query translated, other SQL as given.
     *
     * @throws SQLException FDBC-5014 for catalogue SQL there is no translation of
     */
    public static Translation translation(String sql) throws SQLException {
        String translated = translated(sql);
        if (translated != null) {
            return new Translation(true, translated);
        }
        // This check runs only after translation fails, so a recognised catalogue query is never
        // refused. find looks anywhere in the statement. A null statement passes through
        // unchanged.
        if (sql != null && CATALOGUE.matcher(sql).find()) {
            throw FdbcError.CATALOG_UNTRANSLATED.with(sql).sql();
        }
        return new Translation(false, sql);
    }

    /** Whether the statement is catalogue SQL this map translates. */
    public static boolean isKnown(String sql) {
        // False for catalogue SQL with no translation, which translation() would refuse.
        return translated(sql) != null;
    }

    private static String translated(String sql) {
        if (sql == null) {
            return null;
        }
        // Surrounding space and any trailing semicolons are dropped, so "select name from sysusers
        // ;;" still matches. matches() then needs all the rest to fit one shape, so an extra
        // clause falls through.
        String s = sql.strip();
        while (s.endsWith(";")) {
            s = s.substring(0, s.length() - 1).strip();
        }
        for (Entry e : ENTRIES) {
            Matcher m = e.client().matcher(s);
            if (m.matches()) {
                return fill(e.oracle(), m);
            }
        }
        return null;
    }

    /** The dictionary SQL with each "?" replaced, in order, by the literal the client gave there. */
    private static String fill(String oracle, Matcher m) {
        StringBuilder out = new StringBuilder(oracle.length() + 64);
        int from = 0;
        // Each LITERAL adds one capturing group and every other group is non-capturing, so
        // groupCount is the number of "?" in the client form. The dictionary SQL must hold at
        // least that many "?", or indexOf gives -1 and append throws.
        for (int g = 1; g <= m.groupCount(); g++) {
            int mark = oracle.indexOf('?', from);
            out.append(oracle, from, mark).append(m.group(g));
            from = mark + 1;
        }
        return out.append(oracle.substring(from)).toString();
    }

    /** A client form written as the older driver keeps it: each "?" a literal, any spacing, any case. */
    private static void entry(String client, String oracle) {
        StringBuilder regex = new StringBuilder();
        // Words are joined with \s*, so the spacing between words may also be absent, unlike the
        // \s+ of the sybase forms.
        for (String word : client.strip().split("\\s+")) {
            if (regex.length() > 0) {
                regex.append("\\s*");
            }
            // The limit of -1 keeps the empty part after a trailing "?". For example "name=?"
            // splits into "name=" and "", giving the quoted text followed by one LITERAL.
            String[] parts = word.split("\\?", -1);
            for (int i = 0; i < parts.length; i++) {
                if (i > 0) {
                    regex.append(LITERAL);
                }
                if (!parts[i].isEmpty()) {
                    regex.append(Pattern.quote(parts[i]));
                }
            }
        }
        ENTRIES.add(new Entry(Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE), oracle));
    }

    /** A Sybase form: single spaces in it match any spacing. */
    private static Pattern sybase(String regex) {
        // Lowercasing does not matter for literal letters under CASE_INSENSITIVE, which also lets
        // type = 'u' match like 'U'. A shape here must not rely on an upper-case escape such as
        // \S, which would become \s.
        return Pattern.compile(regex.toLowerCase(Locale.ROOT).replace(" ", "\\s+"), Pattern.CASE_INSENSITIVE);
    }
}
