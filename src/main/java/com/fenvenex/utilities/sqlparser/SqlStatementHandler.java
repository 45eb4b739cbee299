/*
 * Collects the parts of one SQL statement from callbacks that SqlParserEngine makes while parsing.
 * parse passes this handler as the listener and returns the engine's result. The callbacks fill
 * three stacks with tables, columns and where-clause items. Three phase flags decide where a
 * column callback goes: a SELECT in enterStatement opens the column phase, handleTable moves to
 * the table phase, and startWhere moves to the where phase, so the engine's callback order decides
 * what is kept. Callers read the stacks after parse, either in push order through the array
 * getters or from the top through the where pop and peek methods.
 */
package com.fenvenex.utilities.sqlparser;

import com.fenvenex.utilities.sqlparser.core.ParseException;
import com.fenvenex.utilities.sqlparser.core.SqlParserEngine;
import com.fenvenex.utilities.sqlparser.core.TokenContext;

import java.util.Stack;

public class SqlStatementHandler implements SqlParserEngineListener {

    /**
     * Starts true, so logMessage prints every callback to standard output; nothing in this class
     * changes it.
     */
    private boolean _debug = true;
    private String m_theStatement;

    /**
     * Holds the selected columns plus each column referenced during the where phase.
     */
    private Stack<SqlStatementColumn> m_cols;
    /**
     * Where-clause items in arrival order, as TABLECOL, OPERATION and RIGHTCOMPARE entries.
     */
    private Stack<SqlStatementWhere> m_whereStack;
    private Stack<SqlStatementTable> m_tables;

    private Object _curOp;

    /**
     * At most one of these is true once a phase begins. setStatement does not reset them.
     */
    private boolean inParseCols = false;
    private boolean inParseTables = false;
    private boolean inParseWhere = false;

    private boolean m_selectFullRecord = false;

    private int m_statementType;

    public SqlStatementHandler(String a_statement) {
        m_theStatement = a_statement;
        m_cols = new Stack<SqlStatementColumn>();
        m_whereStack = new Stack<SqlStatementWhere>();
        m_tables = new Stack<SqlStatementTable>();
    }

    /**
     * Replaces the text and empties the three stacks and the full-record flag so the handler can
     * parse again. The phase flags and statement type are left as they are.
     */
    public void setStatement(String stmt) {
        m_theStatement = stmt;
        m_cols.clear();
        m_whereStack.clear();
        m_tables.clear();
        m_selectFullRecord = false;
    }

    /**
     * The engine fills the stacks through the listener callbacks before the result string is
     * returned; engine exceptions pass through.
     */
    public String parse() throws Exception {
        SqlParserEngine parser = SqlParserEngine.parse(m_theStatement,
                this);
        return parser.getResult();
    }

    public Stack<SqlStatementTable> getTables() {
        return m_tables;
    }

    public Stack<SqlStatementColumn> getColumns() {
        return m_cols;
    }

    public boolean isFullRecord() {
        return m_selectFullRecord;
    }

    public void printTables() {
        // Numbered from 1 in push order, since a Stack's array runs from bottom to top.
        Object[] l_o = m_tables.toArray();
        for (int xx = 0; xx < l_o.length; xx++) {
            System.out.println((xx + 1) + " : " + l_o[xx]);
        }
    }

    /**
     * Compares table names only, ignoring case; aliases are not checked.
     */
    public boolean hasTable(String a_tableName) {
        Object[] l_o = m_tables.toArray();
        for (int xx = 0; xx < l_o.length; xx++) {
            if (((SqlStatementTable) l_o[xx]).getName().equalsIgnoreCase(a_tableName)) {
                return true;
            }
        }

        return false;
    }

    public void printCols() {
        Object[] l_o = m_cols.toArray();
        for (int xx = 0; xx < l_o.length; xx++) {
            System.out.println((xx + 1) + " : " + l_o[xx]);
        }
    }

    /**
     * a_index is 1-based and must be at least 1: 1 gives the first column pushed, and an index
     * past the last returns the text "null".
     */
    public String getColName(int a_index) {
        Object[] l_o = m_cols.toArray();
        if ((a_index - 1) < l_o.length) {
            return ((SqlStatementColumn) l_o[a_index - 1]).getColumnName();
        }
        return "null";
    }

    /**
     * Returns a new array in push order, so changing the array leaves the stack as it was.
     */
    public Object[] getSelectedCols() {
        return m_cols.toArray();
    }

    /**
     * Also matches columns pushed from the where clause, since they share this stack.
     */
    public boolean hasCol(String a_name) {
        Object[] l_o = m_cols.toArray();
        for (int xx = 0; xx < l_o.length; xx++) {
            if (((SqlStatementColumn) l_o[xx]).getColumnName().equalsIgnoreCase(a_name)) {
                return true;
            }
        }

        return false;
    }

    public void printWhereStack() {
        Object[] l_o = m_whereStack.toArray();
        for (int xx = 0; xx < l_o.length; xx++) {
            System.out.println((xx + 1) + " : " + l_o[xx]);
        }
    }

    public Object[] getWhereStack() {
        return m_whereStack.toArray();
    }

    /**
     * Removes the most recently pushed item, so repeated pops walk the where clause from its end.
     * It throws EmptyStackException when the stack is empty, which hasMoreWhere can check first.
     */
    public SqlStatementWhere popWhereStack() {
        logMessage("popWhereStack");
        return m_whereStack.pop();
    }

    public boolean hasMoreWhere() {
        return !m_whereStack.isEmpty();
    }

    /**
     * Throws EmptyStackException on an empty stack, like popWhereStack.
     */
    public SqlStatementWhere peekWhereStack() {
        return m_whereStack.peek();
    }

    // Parse Listener interface implementation
    public void enterStatement(TokenContext ctxt, int statementType) {
        logMessage("enterStatement");
        // Only SELECT opens the column phase; the other statement types record their type and
        // leave the phase flags unchanged.
        switch (statementType) {
            case TokenContext.STMT_TYPE_SELECT:
                logMessage("SELECT STATEMENT");
                m_statementType = TokenContext.STMT_TYPE_SELECT;
                inParseCols = true;
                inParseTables = false;
                inParseWhere = false;
                break;
            case TokenContext.STMT_TYPE_INSERT:
                logMessage("INSERT STATEMENT");
                m_statementType = TokenContext.STMT_TYPE_INSERT;
                break;
            case TokenContext.STMT_TYPE_UPDATE:
                logMessage("UPDATE STATEMENT");
                m_statementType = TokenContext.STMT_TYPE_UPDATE;
                break;
            case TokenContext.STMT_TYPE_DELETE:
                logMessage("DELETE STATEMENT");
                m_statementType = TokenContext.STMT_TYPE_DELETE;
                break;
            default:
                logMessage("Unknown Statement Type");
                break;
        }

    }

    /**
     * Only logs; nothing collected is changed at the end of a statement.
     */
    public void exitStatement(TokenContext ctxt, int statementType,
                              StringBuffer theStatement) {
        logMessage("exitStatement");
        switch (statementType) {
            case TokenContext.STMT_TYPE_SELECT:
                logMessage("END SELECT STATEMENT");
                break;
            case TokenContext.STMT_TYPE_INSERT:
                logMessage("END INSERT STATEMENT");
                break;
            case TokenContext.STMT_TYPE_UPDATE:
                logMessage("END UPDATE STATEMENT");
                break;
            case TokenContext.STMT_TYPE_DELETE:
                logMessage("END DELETE STATEMENT");
                break;
            default:
                logMessage("END Unknown Statement Type");
                break;
        }
    }

    /**
     * Each table callback ends the column phase, so columns reported after a table are no longer
     * treated as selected.
     */
    public void handleTable(TokenContext ctxt, StringBuffer tableName,
                            StringBuffer tableAlias) throws ParseException {
        logMessage("Table: " + tableName);
        inParseCols = false;
        inParseTables = true;
        inParseWhere = false;

        SqlStatementTable newTable = new SqlStatementTable(
                tableName.toString(), tableAlias.toString());
        m_tables.push(newTable);
    }

    public void handleColumn(TokenContext ctxt, StringBuffer tableAlias,
                             StringBuffer columnName) throws ParseException {
        logMessage("Column: " + columnName);
        // Columns reported in the table phase, or before any phase starts, are dropped.
        if (inParseCols) {
            SqlStatementColumn newCol = new SqlStatementColumn(columnName
                    .toString(), tableAlias.toString());
            m_cols.push(newCol);
        } else {
            // A where column is stored twice: as a TABLECOL item marking its place in the
            // condition, and as a column, so hasCol and getColName also see it.
            if (inParseWhere) {
                SqlStatementWhere ww = new SqlStatementWhere(tableAlias
                        .toString(), columnName.toString());
                m_whereStack.push(ww);

                SqlStatementColumn cc = new SqlStatementColumn(columnName.toString(), tableAlias.toString());
                m_cols.push(cc);
            }
        }
    }

    /**
     * Parameters are logged and not stored.
     */
    public void handleParameter(TokenContext ctxt, StringBuffer parameterName)
            throws ParseException {
        logMessage("Parameter: " + parameterName);
    }

    /**
     * This and the next four callbacks log their text without storing it.
     */
    public void handleColumnExpression(TokenContext ctxt, StringBuffer expression)
            throws ParseException {
        logMessage("Column expression: " + expression);
    }

    public void handleSelectedColumnExpression(TokenContext ctxt,
                                               StringBuffer expression, StringBuffer aliasName) throws ParseException {
        logMessage("Selected column expression: " + expression);
    }

    public void handleSelectList(TokenContext ctxt, StringBuffer selectList)
            throws ParseException {
        logMessage("Select List: " + selectList);
    }

    public void handleTableList(TokenContext ctxt, StringBuffer tableList)
            throws ParseException {
        logMessage("Table List: " + tableList);
    }

    public void handleGroupBy(TokenContext ctxt, StringBuffer groupBy)
            throws ParseException {
        logMessage("Group By: " + groupBy);
    }

    /**
     * Runs in any phase, but stores only a clause that starts with a single quote. The text
     * between the first two quotes becomes a RIGHTCOMPARE item, so 'abc' = x gives abc. The clause
     * must contain a closing quote, or substring fails with an index error.
     */
    public void handleWhereClause(TokenContext ctxt, StringBuffer where)
            throws ParseException {
        logMessage("Where Clause: " + where);

        if (where.toString().startsWith("'")) {
            String ww = where.toString();
            ww = ww.substring(1);
            ww = ww.substring(0, ww.indexOf("'"));

            SqlStatementWhere ws = new SqlStatementWhere(0, ww);
            m_whereStack.push(ws);
        }
    }

    /**
     * Switches column, operator and right-operand callbacks to the where stack. The engine must
     * call this before reporting where columns for them to be kept.
     */
    public void startWhere() {
        logMessage("Where clause started");
        inParseCols = false;
        inParseTables = false;
        inParseWhere = true;
    }

    /**
     * Having, order-by, function and insert-list callbacks, here and below, only log their input.
     */
    public void handleHaving(TokenContext ctxt, StringBuffer having)
            throws ParseException {
        logMessage("Having Clause: " + having);
    }

    public void handleOrderBy(TokenContext ctxt, StringBuffer orderBy)
            throws ParseException {
        logMessage("Order By: " + orderBy);
    }

    public void handleFunction(TokenContext ctxt, StringBuffer functionName,
                               StringBuffer args) throws ParseException {
        logMessage("Function Name: " + functionName);
    }

    public void handleInsertColumnList(TokenContext ctxt,
                                       StringBuffer insertColumns) throws ParseException {
        logMessage("handleInsertColumnList");
    }

    public void handleInsertValueList(TokenContext ctxt,
                                      StringBuffer insertValues) throws ParseException {
        logMessage("handleInsertValueList");
    }

    /**
     * Operators outside the where phase are ignored; inside it, op is stored as an OPERATION item.
     */
    public void handleCompareOp(String op) {
        logMessage("Compare op [" + op + "]");
        if (inParseWhere) {
            SqlStatementWhere ww = new SqlStatementWhere(op.toString());
            m_whereStack.push(ww);
        }
    }

    /**
     * Outside the where phase the operand is ignored; inside it, the text is stored as given in a
     * RIGHTCOMPARE item.
     */
    public void handleCompareRight(String right) {
        logMessage("Compare right [" + right + "]");
        if (inParseWhere) {
            SqlStatementWhere ww = new SqlStatementWhere(0, right);
            m_whereStack.push(ww);
        }
    }

    /**
     * Not limited to a phase: a column named "*" is pushed with the given alias, and the statement
     * is marked as selecting full records.
     */
    public void handleSelectFullRecord(TokenContext ctxt, String tableAlias,
                                       StringBuffer fullRecordSelect) throws ParseException {
        logMessage("handleSelectFullRecord");

        SqlStatementColumn newCol = new SqlStatementColumn("*", tableAlias.toString());
        m_cols.push(newCol);

        m_selectFullRecord = true;
    }

    private void logMessage(String a) {
        if (_debug) {
            System.out.println(a);
        }
    }
}
