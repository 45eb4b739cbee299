package com.fenvenex.utilities.sqlparser;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class SqlStatementHandlerTest {

    @Test
    void statementGivesTablesColumnsAndWhereComparisons() throws Exception {
        SqlStatementHandler handler = new SqlStatementHandler(
                "select e.ename, d.dname from emp e join dept d on e.deptno = d.deptno where e.sal > 100 and d.loc = 'NY'");
        handler.parse();

        assertEquals("[emp e, dept d]", handler.getTables().toString());
        assertTrue(handler.hasTable("DEPT"));
        assertFalse(handler.hasTable("e"));
        assertEquals("ename", handler.getColName(1));
        assertTrue(handler.hasCol("loc"));
        assertEquals("[e.ename, d.dname, e.sal, d.loc]", handler.getColumns().toString());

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
        assertEquals(3, delete.getWhereStack().length);
    }
}
