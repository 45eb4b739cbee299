package com.seldetra.core.err;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class LookupCommandTest {

    @Test
    void explainsACodeAndAnswersAnUnknownOrMissingOne() {
        // The keywords match whatever their case and spacing. The code is the word after them,
        // kept as typed, and everything after it is ignored.
        String sql = "lookup   ERROR fdbc-2010 | " + FdbcError.SITE + "FDBC-2010 ;";
        assertTrue(LookupCommand.isLookupCommand(sql));
        assertEquals("fdbc-2010", LookupCommand.codeIn(sql));
        // "ERRORS" is not "ERROR": the keyword must match whole.
        assertFalse(LookupCommand.isLookupCommand("LOOKUP ERRORS 2010"));

        FdbcError e = FdbcError.LIBRARY_NEEDS_LICENSE;
        String text = LookupCommand.text("fdbc-2010");
        // Code and SQLState first, then summary, action and detail, each parted by a blank line,
        // with the online address last.
        assertTrue(text.startsWith("FDBC-2010  (SQLState 28000)\n\n" + e.summary() + "\n\n"
                + e.action() + "\n\nThis machine is not registered"), text);
        assertTrue(text.endsWith("\n\n" + FdbcError.SITE + "FDBC-2010\n"), text);

        List<String[]> rows = LookupCommand.rows(LookupCommand.codeIn(sql));
        assertEquals(List.of("Code", "SQLState", "Summary", "Action", "Detail", "Online"),
                rows.stream().map(r -> r[0]).toList());
        // The code comes back upper case with its prefix, whatever was typed.
        assertEquals("FDBC-2010", rows.get(0)[1]);
        assertEquals(FdbcError.SITE + "FDBC-2010", rows.get(5)[1]);
        // A code without an action sentence has no Action row.
        assertEquals(5, LookupCommand.rows("1001").size());

        assertTrue(LookupCommand.text("FDBC-1234").startsWith(
                "[FDBC-1234] is not a Fusion DB Connect error code."));
        // An unknown code yields a single row.
        assertEquals(1, LookupCommand.rows("FDBC-1234").size());
        assertTrue(LookupCommand.isLookupCommand("LOOKUP ERROR;"));
        // Without a code this is still a lookup command, but codeIn gives null and the text
        // explains what to give.
        assertNull(LookupCommand.codeIn("LOOKUP ERROR;"));
        assertTrue(LookupCommand.text(null).startsWith("Give the code from the message"));
        assertTrue(LookupCommand.text(null).endsWith("\n"));
    }
}
