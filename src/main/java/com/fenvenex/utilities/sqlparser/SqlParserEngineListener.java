package com.fenvenex.utilities.sqlparser;

import com.fenvenex.utilities.sqlparser.core.ParseException;
import com.fenvenex.utilities.sqlparser.core.TokenContext;

/**
 * Callbacks fired by SqlParserEngine while it walks a statement. Names and aliases that are
 * missing arrive as empty buffers, never null.
 */
public interface SqlParserEngineListener {

    /**
     * statementType is one of the TokenContext.STMT_TYPE_ constants; SqlStatementHandler logs any
     * other value as unknown.
     */
    void enterStatement(TokenContext ctxt, int statementType);

    void exitStatement(TokenContext ctxt, int statementType, StringBuffer theStatement);

    void handleTable(TokenContext ctxt, StringBuffer tableName, StringBuffer tableAlias) throws ParseException;

    void handleColumn(TokenContext ctxt, StringBuffer tableAlias, StringBuffer columnName) throws ParseException;

    void handleParameter(TokenContext ctxt, StringBuffer parameterName) throws ParseException;

    void handleColumnExpression(TokenContext ctxt, StringBuffer expression) throws ParseException;

    void handleSelectedColumnExpression(TokenContext ctxt, StringBuffer expression, StringBuffer aliasName) throws ParseException;

    void handleSelectList(TokenContext ctxt, StringBuffer selectList) throws ParseException;

    void handleTableList(TokenContext ctxt, StringBuffer tableList) throws ParseException;

    void handleGroupBy(TokenContext ctxt, StringBuffer groupBy) throws ParseException;

    void handleWhereClause(TokenContext ctxt, StringBuffer where) throws ParseException;

    /**
     * SqlStatementHandler records WHERE columns, operators and right-hand values only after this
     * call, so it has to come before them.
     */
    void startWhere();

    void handleHaving(TokenContext ctxt, StringBuffer having) throws ParseException;

    void handleOrderBy(TokenContext ctxt, StringBuffer orderBy) throws ParseException;

    void handleFunction(TokenContext ctxt, StringBuffer functionName, StringBuffer args) throws ParseException;

    void handleInsertColumnList(TokenContext ctxt, StringBuffer insertColumns) throws ParseException;

    void handleInsertValueList(TokenContext ctxt, StringBuffer insertValues) throws ParseException;

    /**
     * op and right arrive as Strings rather than buffers, and these callbacks cannot throw
     * ParseException.
     */
    void handleCompareOp(String op);

    void handleCompareRight(String right);

    /**
     * tableAlias is a String here, unlike the buffers passed to the other callbacks.
     */
    void handleSelectFullRecord(TokenContext ctxt, String tableAlias, StringBuffer fullRecordSelect) throws ParseException;
}
