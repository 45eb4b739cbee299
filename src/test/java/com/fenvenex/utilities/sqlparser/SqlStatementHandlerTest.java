package com.fenvenex.utilities.sqlparser;

import com.fenvenex.utilities.sqlparser.comparators.FloatComparator;
import com.fenvenex.utilities.sqlparser.comparators.IntegerComparator;
import com.fenvenex.utilities.sqlparser.comparators.StringComparator;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Parses statements with SqlStatementHandler, then checks that the comparators order values that
 * are close together, far apart, or start with a space.
 */
class SqlStatementHandlerTest {

    @Test
    void statementGivesTablesColumnsAndWhereComparisons() throws Exception {
        SqlStatementHandler handler = new SqlStatementHandler(
                "select e.ename, d.dname from emp e join dept d on e.deptno = d.deptno where e.sal > 100 and d.loc = 'NY'");
        handler.parse();

        // Tables keep their alias text. hasTable matches the table name ignoring case, never the
        // alias, so "e" is not a table.
        assertEquals("[emp e, dept d]", handler.getTables().toString());
        assertTrue(handler.hasTable("DEPT"));
        assertFalse(handler.hasTable("e"));
        // Column positions start at 1, and the name comes back without its alias.
        assertEquals("ename", handler.getColName(1));
        assertTrue(handler.hasCol("loc"));
        // Select columns come first, then the where columns. The join's on columns are not listed.
        assertEquals("[e.ename, d.dname, e.sal, d.loc]", handler.getColumns().toString());

        // Each where comparison adds three entries in order: the column, the operator, then the
        // right-hand value with its quotes removed. Two comparisons give six entries.
        List<String> where = new ArrayList<>();
        for (Object o : handler.getWhereStack()) {
            SqlStatementWhere w = (SqlStatementWhere) o;
            where.add(w.getType() + ":" + (w.getColumn() != null ? w.getTableAlias() + "." + w.getColumn()
                    : w.getOp() != null ? w.getOp() : w.getRightcompare()));
        }
        assertEquals(List.of("TABLECOL:e.sal", "OPERATION:>", "RIGHTCOMPARE:100",
                "TABLECOL:d.loc", "OPERATION:=", "RIGHTCOMPARE:NY"), where);

        SqlStatementHandler delete = new SqlStatementHandler("delete from emp where empno = 7");
        delete.parse();
        assertTrue(delete.hasTable("emp"));
        // One comparison gives the three entries column, operator and value.
        assertEquals(3, delete.getWhereStack().length);
    }

    @Test
    void aReusedHandlerAnswersForItsNewStatementOnly() throws Exception {
        SqlStatementHandler handler = new SqlStatementHandler("select * from dept d where d.loc = 'NY'");
        handler.parse();
        assertTrue(handler.isFullRecord());

        // After setStatement and parse, tables, columns, the where stack and the full-record flag
        // must reflect only the new statement.
        handler.setStatement("select ename from emp");
        handler.parse();
        assertEquals("[emp]", handler.getTables().toString());
        assertEquals("[ename]", handler.getColumns().toString());
        assertEquals(0, handler.getWhereStack().length);
        assertFalse(handler.isFullRecord());
    }

    @Test
    void comparatorsOrderCloseFarApartAndPrefixedValues() {
        StringComparator strings = new StringComparator();
        assertTrue(strings.compare("1.5", "1.2") > 0);
        // "3000000000" is beyond int range and must still compare as greater. The leading space in
        // " 12" must not put it after "13".
        assertTrue(strings.compare("3000000000", "0") > 0);
        assertTrue(strings.compare(" 12", "13") < 0);
        assertTrue(strings.compare("ab", "abc") < 0 && strings.compare("ab", "ba") < 0);
        assertTrue(new FloatComparator().compare(1.5f, 1.2f) > 0);
        assertTrue(new IntegerComparator().compare("2000000000", "-2000000000") > 0);
    }
}
