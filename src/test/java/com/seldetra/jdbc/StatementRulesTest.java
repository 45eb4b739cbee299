package com.seldetra.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.seldetra.core.url.JdbcUrlParser;
import com.seldetra.dialect.QueryMap;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The rules under the jobs: catalogue translation, result reading, and parameters. */
class StatementRulesTest {

    /**
     * A chooser connection: the database part of the URL is the literal "-- not selected --", so
     * no saved connection is named and the connection offers choices instead of connecting.
     */
    static FdbcConnection chooser() throws Exception {
        return FdbcConnection.forChoosing(JdbcUrlParser.parse("jdbc:jtds:sybase://localhost:5000/-- not selected --"), "me");
    }

    @Test
    void catalogueSqlIsTranslatedOrRefusedAndOtherSqlPasses() throws Exception {
        // The trailing semicolon is dropped, the ORDER BY is not carried over, and the doubled
        // quote in 'O''BRIEN' stays doubled, so the literal still reads as one string.
        QueryMap.Translation views = QueryMap.translation(
                "select TABLE_NAME from information_schema.views where table_schema='O''BRIEN' order by TABLE_NAME;");
        assertTrue(views.catalog);
        assertEquals("SELECT VIEW_NAME TABLE_NAME FROM ALL_VIEWS WHERE OWNER = 'O''BRIEN'", views.sql);
        // OBJECT_ID(...) becomes UPPER(...) of the same name, and ORDER BY COLUMN_ID is appended
        // to the translation.
        QueryMap.Translation columns = QueryMap.translation("SELECT name FROM dbo.syscolumns WHERE id = OBJECT_ID('per_all_people_f')");
        assertEquals("SELECT COLUMN_NAME NAME FROM ALL_TAB_COLUMNS WHERE TABLE_NAME = UPPER('per_all_people_f')"
                + " ORDER BY COLUMN_ID", columns.sql);
        assertTrue(QueryMap.isKnown("select name from sysobjects where type = 'V'"));

        // A catalogue query with no translation is refused with 5014 rather than passed on, and
        // the message quotes the SQL it refused.
        SQLException untranslated = assertThrows(SQLException.class,
                () -> QueryMap.translation("select name, crdate from sysobjects where type = 'P'"));
        assertEquals(5014, untranslated.getErrorCode());
        assertTrue(untranslated.getMessage().contains("select name, crdate from sysobjects"), untranslated.getMessage());

        // Catalogue words and ? inside a quoted literal do not make a query a catalogue query, so
        // this SQL passes through unchanged.
        String plain = "select 'information_schema' from per_all_people_f where person_number = '?'";
        assertFalse(QueryMap.translation(plain).catalog);
        assertEquals(plain, QueryMap.translation(plain).sql);
        assertFalse(QueryMap.isKnown(plain));
    }

    @Test
    void aResultIsReadForwardOnceWithinItsRowsAndColumnsAndTellsItsOutcomeOnce() throws Exception {
        try (FdbcConnection c = chooser(); Statement st = c.createStatement()) {
            // With at most two rows, the third next() returns false. The outcome then reports 2.
            st.setMaxRows(2);
            FdbcResultSet rs = (FdbcResultSet) st.executeQuery("SHOW LICENSE");
            List<String> told = new ArrayList<>();
            rs.onOutcome((rows, message) -> told.add(rows + " " + message));
            // Before the first next() there is no current row, so reading a column fails with
            // 5004.
            assertEquals(5004, assertThrows(SQLException.class, () -> rs.getString(1)).getErrorCode());
            assertTrue(rs.next());
            // Column 3 is past the last column: 5005.
            assertEquals(5005, assertThrows(SQLException.class, () -> rs.getString(3)).getErrorCode());
            // The result is forward only. previous() is unsupported (8003), and updates are
            // refused (8002).
            assertEquals(8003, assertInstanceOf(SQLFeatureNotSupportedException.class,
                    assertThrows(SQLException.class, rs::previous)).getErrorCode());
            assertEquals(8002, assertThrows(SQLException.class, () -> rs.updateString(2, "x")).getErrorCode());
            assertTrue(rs.next());
            assertFalse(rs.next());
            // By close the listener has been told exactly once, with the rows read and a null
            // message.
            rs.close();
            assertEquals(List.of("2 null"), told);
            // A closed result refuses next() with 5003.
            assertEquals(5003, assertThrows(SQLException.class, rs::next).getErrorCode());
        }
    }

    @Test
    void parametersAreCountedOutsideQuotesAndCommentsAndMustAllBeSet() throws Exception {
        try (FdbcConnection c = chooser();
             PreparedStatement ps = c.prepareStatement("select '?', \"?\" /* ? */ from dual where a = ? -- ?\n and b = ?")) {
            assertEquals(2, ps.getParameterMetaData().getParameterCount());
            // Index 3 is past the two parameters, so the SQLState is 07009.
            assertEquals("07009", assertThrows(SQLException.class, () -> ps.setInt(3, 1)).getSQLState());
            ps.setInt(1, 1);
            // Parameter 2 is still unset, so the query fails with 07001. executeUpdate is refused
            // with 8002, the same code as an update on a result.
            assertEquals("07001", assertThrows(SQLException.class, ps::executeQuery).getSQLState());
            assertEquals(8002, assertThrows(SQLException.class, ps::executeUpdate).getErrorCode());
        }
    }
}
