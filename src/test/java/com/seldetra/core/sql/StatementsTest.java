package com.seldetra.core.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

class StatementsTest {

    /**
     * The ';' characters sit inside a string with a doubled quote, a line comment, a block comment
     * and a quoted identifier. The script also has empty pieces and ends without ';'.
     */
    private static final String SCRIPT = "select 'a;''b' from dual; -- first; still a comment\n"
            + "/* a ; in here */ select \"x;y\" from t;\n"
            + "  ;  /* only a comment */ ;\n"
            + "/*CHUNK ID 100*/ select id from big";

    @Test
    void splitsOnlyAtSemicolonsOutsideQuotesAndComments() {
        // A comment after a ';' joins the next statement. Empty and comment-only pieces are
        // dropped.
        assertEquals(List.of("select 'a;''b' from dual",
                        "-- first; still a comment\n/* a ; in here */ select \"x;y\" from t",
                        "/*CHUNK ID 100*/ select id from big"),
                Statements.all(SCRIPT).stream().map(s -> s.sql).toList());
        assertEquals(List.of(), Statements.all("  -- nothing\n/* here */ ;; "));
        // null gives an empty list.
        assertEquals(List.of(), Statements.all(null));
        // An unterminated string runs to the end rather than being split.
        assertEquals(List.of("select 'a;b"),
                Statements.all("select 'a;b").stream().map(s -> s.sql).toList());
    }

    @Test
    void findsTheStatementAtTheCursor() {
        assertEquals("select 'a;''b' from dual", Statements.at(SCRIPT, 0).sql);
        // Just after the ';' still belongs to the statement it ends.
        assertEquals("select 'a;''b' from dual", Statements.at(SCRIPT, SCRIPT.indexOf("; --") + 1).sql);
        // The end of the text belongs to the last statement, even without a ';'.
        assertEquals("/*CHUNK ID 100*/ select id from big", Statements.at(SCRIPT, SCRIPT.length()).sql);
        // A cursor in a comment-only piece finds no statement.
        assertNull(Statements.at(SCRIPT, SCRIPT.indexOf("only")));
        assertNull(Statements.at("", 0));
    }
}
