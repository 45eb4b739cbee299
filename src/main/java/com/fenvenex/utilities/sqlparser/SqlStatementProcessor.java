/*
 * Turns one SQL statement into calls against a REST host and returns the outcome as an absTable.
 * runStatement parses the text with JSqlParser and dispatches on the statement kind. INSERT,
 * UPDATE and DELETE become a JSON payload that executePostRest sends. A SELECT is first walked by
 * parseSelect, which records tables in fromTables and column lists in selectCols and whereCols,
 * and pushes the WHERE clause onto operationStack; loadTableData then fetches every recorded table
 * page by page into tableData, and stackProcessor pops the stack, handing each operator and its
 * two operands to ProcessStack, whose compare methods filter and join the fetched rows. Nothing in
 * the class clears the maps, the stack or maintable, so a second statement on the same instance
 * sees the first one's entries.
 */
package com.fenvenex.utilities.sqlparser;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.expression.operators.relational.NotEqualsTo;
import net.sf.jsqlparser.expression.operators.relational.ParenthesedExpressionList;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.ParenthesedSelect;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.select.Values;
import net.sf.jsqlparser.statement.update.Update;
import net.sf.jsqlparser.statement.update.UpdateSet;
import com.fenvenex.utilities.StringUtil;
import com.fenvenex.utilities.exception.RestException;
import com.fenvenex.utilities.parser.json.JsonColumn;
import com.fenvenex.utilities.parser.json.JsonRow;
import com.fenvenex.utilities.parser.json.JsonTable;
import com.fenvenex.utilities.parser.rest.impl.RestCallProperties;
import com.fenvenex.utilities.parser.rest.impl.RestParser;
import com.fenvenex.utilities.parser.rest.impl.absRestCredentials;
import com.fenvenex.utilities.parser.table.absColumn;
import com.fenvenex.utilities.parser.table.absParserEngine;
import com.fenvenex.utilities.parser.table.absRow;
import com.fenvenex.utilities.parser.table.absTable;
import com.fenvenex.utilities.sqlparser.operations.SqlOperation;
import com.fenvenex.utilities.sqlparser.operations.SqlResult;
import com.fenvenex.utilities.sqlparser.operations.SqlTableCol;
import com.fenvenex.utilities.sqlparser.operations.SqlValues;
import com.fenvenex.utilities.sqlparser.operations.absSqlOperation;
import com.lorrevex.cloudjdbc.logging.hackLog;

import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Stack;

/**
 * The parse methods must run before loadTableData, and loadTableData before stackProcessor,
 * because each step reads what the one before it stored in the fields below.
 */
public class SqlStatementProcessor {
    
    /**
     * The first table found in the outermost FROM or, when that FROM is a sub-select, in the
     * sub-select's FROM.
     * Unqualified WHERE columns are attributed to this table.
     */
    private String maintable = null;
    /**
     * Tables from FROM and JOIN, keyed by alias when there is one and by name otherwise. The
     * insertion order is the order in which loadTableData fetches them, and a repeated key
     * replaces the earlier entry.
     */
    private LinkedHashMap<String, SqlStatementTable> fromTables = new LinkedHashMap<String, SqlStatementTable>();
    /**
     * Fetched rows for each fromTables key. loadTableData fills this map; the compare methods read
     * it, as does processPlainSelect when there is no WHERE to apply.
     */
    private LinkedHashMap<String, absTable> tableData = new LinkedHashMap<String, absTable>();
    /**
     * Select-list columns per table reference as written in the query: the qualifier for a
     * qualified column, "TOP" for an unqualified one, and the item's first token for an
     * all-columns item. Entries are appended, so a column listed twice appears twice.
     */
    private LinkedHashMap<String, ArrayList<SqlTableCol>> selectCols = new LinkedHashMap<String, ArrayList<SqlTableCol>>();
    /**
     * WHERE columns per table reference, with unqualified ones filed under maintable as it stood
     * when the column was parsed. executeRestCalls adds them to the requested fields so the values
     * compared in memory are fetched.
     */
    private LinkedHashMap<String, ArrayList<SqlTableCol>> whereCols = new LinkedHashMap<String, ArrayList<SqlTableCol>>();
    /**
     * Holds the WHERE clause with each operator pushed before its right and then its left operand,
     * so popping yields left, right, operator. Literals are pushed as SqlValues, and columns and
     * sub-selects as SqlResult.
     */
    private Stack<absSqlOperation> operationStack = new Stack<absSqlOperation>();
    /**
     * The top table of the page executeRestCalls fetched last: count, hasMore, limit, offset.
     */
    private absTable pageTop = null;

    /**
     * @return the fromTables
     */
    public LinkedHashMap<String, SqlStatementTable> getFromTables() {
        // Returns the live map itself, so changes made by a caller affect later processing.
        return fromTables;
    }

    /**
     * Parses and runs the statement against the REST host.
     * @return the resulting table
     */
    public absTable runStatement(String statement, String host, absRestCredentials credentials) throws SQLException {
        
        hackLog.write( this.getClass().getSimpleName() + ".runStatement: [" + statement+ "]");
        System.out.println(statement);
        
        absTable answer = null;
        
        try{
            // Only PlainSelect, Insert, Update and Delete are dispatched. Any other statement kind
            // is refused.
            Statement object = CCJSqlParserUtil.parse(statement);
            hackLog.write( this.getClass().getSimpleName() + ".runStatement: [" + object.getClass().getName() + "]");
            
            if( object instanceof PlainSelect ) {
                answer = processPlainSelect( (PlainSelect)object, host, credentials );
            } else if( object instanceof Insert ) {
                answer = processInsert( (Insert)object, host, credentials );
            } else if( object instanceof Update ) {
                answer = processUpdate( (Update)object, host, credentials );
            } else if( object instanceof Delete ) {
                answer = processDelete( (Delete)object, host, credentials );
            } else {
                throw new SQLException("Unsupported statement [" + object.getClass().getSimpleName() + "]");
            }
            
        } catch( JSQLParserException e){
            // Parse errors and malformed URLs leave as an unchecked RuntimeException that wraps
            // the cause, so a caller catching SQLException does not see them. Only an unsupported
            // statement kind and the SQLExceptions raised inside the process methods arrive as
            // SQLException.
            throw new RuntimeException(e);
        } catch( MalformedURLException me ) {
            throw new RuntimeException(me);
        }
        
        /*
         * Remove hidden response fields
         */
        answer.getColumns().remove("RI_LOAD_NUM");
        answer.getColumns().remove("RI_RECORD_ID");
        answer.getColumns().remove("COUNT");
        answer.getColumns().remove("HASMORE");
        answer.getColumns().remove("LIMIT");
        answer.getColumns().remove("OFFSET");
        
        // The paging fields are also removed in the spellings that loadTableData reads them by,
        // because keys are matched exactly as written.
        answer.getColumns().remove("count");
        answer.getColumns().remove("hasMore");
        answer.getColumns().remove("limit");
        answer.getColumns().remove("offset");
        
        return answer;
    }

    /**
     * @return the operationStack
     */
    public Stack<absSqlOperation> getOperationStack() {
        return operationStack;
    }


    /**
     * Runs a SELECT. parseSelect fills the shared state, loadTableData fetches every table, and
     * the WHERE stack, if there is one, is reduced to a single result whose table is returned.
     */
    private absTable processPlainSelect( PlainSelect object, String host, absRestCredentials credentials ) throws MalformedURLException, SQLException {
        
        parseSelect( object );

        System.out.println("-------------------------------------------------------");
        System.out.println("-TABLES");
        for( String tabs : fromTables.keySet() ) {
            System.out.println(tabs + " : " +  fromTables.get(tabs).getUri());
            
            ArrayList<SqlTableCol> selects = selectCols.get(tabs);
            if( selects != null ){
                for( SqlTableCol stc : selects ){
                    System.out.println("      select: " + stc.getColumn());
                }
            }
            
            ArrayList<SqlTableCol> wheres = whereCols.get(tabs);
            if( wheres != null ){
                for( SqlTableCol stc : wheres ){
                    System.out.println("      where: " + stc.getColumn());
                }
            }
        }
        
        loadTableData(host,credentials);
        
        // An empty stack means either no WHERE or a WHERE built only of kinds that parseWhere
        // ignores, such as OR. The main table then comes back as fetched, with all its pages
        // merged.
        if( operationStack.size() == 0 ) {
            return tableData.get(maintable);
        } else {
            // stackProcessor starts with a fresh packet. After it drains the stack, the top of the
            // packet's resultStack is the outcome of the outermost condition, and it is taken as a
            // SqlResult.
            popPacket packet = stackProcessor(null);
            SqlResult resultPack = (SqlResult)packet.resultStack.pop();
            return resultPack.getTableData();
        }
    }

    /**
     * Sends an INSERT as a POST of one JSON object that pairs the xx-th listed column with the
     * xx-th value. Every value is written as a JSON string, and literals other than string and
     * integer become an empty string. For INSERT INTO emp (id, name) VALUES (7, 'Ann') the payload
     * is { "id":"7" ,"name":"Ann"}.
     */
    private absTable processInsert( Insert ins, String host, absRestCredentials credentials ) throws MalformedURLException {
        Table table = ins.getTable();
        // The table is addressed by name only; its path comes from SqlStatementTable.getUri.
        SqlStatementTable sqlTable = new SqlStatementTable(table.getName(), null);
        Values values = ins.getValues();
        ExpressionList<Column> colList = ins.getColumns();

        String payload = "{";
        // xx indexes both the column list and the value list, so the column list must not be
        // longer than the value list.
        int xx = 0;
        for( Column cc : colList ){
            String name = cc.getColumnName();
            String value = "";
            
            ExpressionList<?> expl = values.getExpressions();
            Object eo = expl.get(xx);
           
            if( eo instanceof StringValue ){
                value = ((StringValue)eo).getValue();
            } else if( eo instanceof LongValue ){
                value = ((LongValue)eo).getStringValue();
            }
               
            // A separator comes before every pair except the first, so the object never ends with
            // a comma.
            payload += (xx==0 ? " " : " ,");
            payload += "\"" + jsonEscape(name) + "\":\"" + jsonEscape(value) + "\"";
            xx++;
        }
        payload += "}";
        System.out.println(payload);
        
        return executePostRest("POST", sqlTable, payload, host, credentials, null);
    }

    /**
     * Sends an UPDATE as a PATCH to the table path plus an id segment taken from a WHERE of the
     * form col = literal; any other WHERE leaves the id part empty. Only string and integer SET
     * values go into the payload, each as a JSON string. For UPDATE emp SET name = 'Bo' WHERE id =
     * 7 the call is a PATCH on emp/7 with { "name":"Bo"}.
     */
    private absTable processUpdate( Update upd, String host, absRestCredentials credentials ) throws MalformedURLException {
        
        Table table = upd.getTable();
        
        SqlStatementTable sqlTable = new SqlStatementTable(table.getName(), null);
       
        String idURi = "";
        Expression ww = upd.getWhere();
        if( ww instanceof EqualsTo ){
            EqualsTo et = (EqualsTo)ww;
            String value = "";
            if( et.getRightExpression() instanceof Column ){
                value = ( (Column)et.getLeftExpression() ).getColumnName();
            } else if( et.getRightExpression() instanceof  StringValue ) {
                value = ((StringValue)et.getRightExpression()).getValue();
            } else if( et.getRightExpression() instanceof  LongValue ) {
                value = ((LongValue)et.getRightExpression()).getStringValue();
            }
            idURi = value;
        }
            
        String payload = "{";
        // xx counts the pairs written across all SET groups and decides where separators go, while
        // yy is the position inside the current group.
        int xx = 0;
        List<UpdateSet> updateSets = upd.getUpdateSets();
        for( UpdateSet uset : updateSets ){
            int yy = 0;
            ExpressionList<Column> colList = uset.getColumns();
            ExpressionList valueList = uset.getValues();
            for( Column cc : colList ){
                String name = cc.getColumnName();
                Object valObj = valueList.get(yy);
                String value = "";
            
                if( valObj instanceof StringValue ){
                    value = ((StringValue)valObj).getValue();
                    payload += (xx==0 ? " " : " ,");
                    payload += "\"" + jsonEscape(name) + "\":\"" + jsonEscape(value) + "\"";
                    xx++;
                } else if( valObj instanceof LongValue ){
                    value = ((LongValue)valObj).getStringValue();
                    payload += (xx==0 ? " " : " ,");
                    payload += "\"" + jsonEscape(name) + "\":\"" + jsonEscape(value) + "\"";
                    xx++;
                }
                // yy advances even when a value is skipped, so the later columns stay paired with
                // their own values.
                yy++;
            }
        }
        payload += "}";
        System.out.println(payload);
        
        return executePostRest("PATCH", sqlTable, payload, host, credentials, idURi);
    }

    private static String jsonEscape( String text ) {
        StringBuilder sb = new StringBuilder(text.length());
        for( int i = 0; i < text.length(); i++ ) {
            char c = text.charAt(i);
            if( c == '"' || c == '\\' ) {
                sb.append('\\').append(c);
            } else if( c < 0x20 ) {
                sb.append(String.format("\\u%04x", (int)c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Sends a DELETE with no body to the table path plus an id segment taken from a WHERE of the
     * form col = literal; a WHERE of any other form leaves the id part empty. A right-hand side
     * that is not a column, string or integer raises MalformedURLException, and the message names
     * the comparison's class. DELETE FROM emp WHERE id = 7 becomes a DELETE on emp/7.
     */
    private absTable processDelete( Delete del, String host, absRestCredentials credentials ) throws MalformedURLException {
        Table table = del.getTable();
        
        SqlStatementTable sqlTable = new SqlStatementTable(table.getName(), null);
       
        String idURi = "";
        Expression ww = del.getWhere();
        if( ww instanceof EqualsTo ){
            EqualsTo et = (EqualsTo)ww;
            String value = "";
            if( et.getRightExpression() instanceof Column ){
                value = ( (Column)et.getLeftExpression() ).getColumnName();
            } else if( et.getRightExpression() instanceof  StringValue ) {
                value = ((StringValue)et.getRightExpression()).getValue();
            } else if( et.getRightExpression() instanceof  LongValue ) {
                value = ((LongValue)et.getRightExpression()).getStringValue();
            } else {
                throw new MalformedURLException("Unknown type [" + et.getClass().getSimpleName() + "]");
            }
            idURi = value;
        }
            
        return executePostRest("DELETE", sqlTable, null, host, credentials, idURi);
    }

    /**
     * Working state for stackProcessor: the operands and the operator popped since the last
     * evaluation, plus a stack of results already computed. One instance is passed down the
     * recursion, so every level shares it.
     */
    private class popPacket{
        absSqlOperation left = null;
        absSqlOperation right = null;
        absSqlOperation operation = null;
        Stack<absSqlOperation> resultStack = new Stack<absSqlOperation>();
        
        public void addResult( absSqlOperation result ) {
            resultStack.push(result);
        }

        /**
         * @return the left
         */
        public absSqlOperation getLeft() {
            // An empty operand slot means that operand was itself a condition already evaluated,
            // so its result is taken from the top of resultStack. For x AND y the x condition is
            // evaluated first and y second, so when "and" is popped getLeft takes y's result and
            // getRight takes x's.
            if( left == null ) {
                return resultStack.pop();
            } else {
                return left;
            }
        }

        /**
         * @return the right
         */
        public absSqlOperation getRight() {
            // Follows the same rule as getLeft and is called after it, so it pops the result lying
            // beneath the one getLeft took.
            if( right == null ) {
                return resultStack.pop();
            } else 
                return right;
        }

        public boolean canProcess() {
            if( operation == null ){
                return false;
            } else {
                if( left == null ) {
                    if( right == null ) {
                        return false;
                    } else {
                        if( resultStack.isEmpty() ){
                            return false;
                        } else {
                            return true;
                        }
                    }
                } else {
                    if( right == null ) {
                        if( resultStack.isEmpty() ){
                            return false;
                        } else {
                            return true;
                        }
                    } else {
                        return true;
                    }
                }
            }
        }
        
    }
    
    /**
     * Drains operationStack. Each popped operand fills the first free slot of the packet, and each
     * popped operator is evaluated at once through ProcessStack; the result is pushed onto
     * resultStack and the slots are cleared. The recursive call shares both the packet and the
     * stack, so its loop does the draining and the outer loops find the stack empty when they
     * resume.
     */
    private popPacket stackProcessor( popPacket packet ) {
        if( packet == null ) { //Create a new packet
            packet = new popPacket();
        }
        
        while( operationStack.isEmpty() == false ) {
            
            // For a = 1 the pops are column a, then value 1, then "=": the first two fill left and
            // right, and "=" triggers ProcessStack(a, 1, =).
            absSqlOperation popped = operationStack.pop();
            if( popped.getOperationType() == 0 ) { // operation
                packet.operation = popped;
            } else {
                // If both slots are already taken when another operand is popped before an
                // operator, that operand is not stored.
                if( packet.left == null ) {
                    packet.left = popped;
                } else if( packet.right == null ) {
                    packet.right = popped;
                }
            }
            
            if( packet.operation != null ) {
                // getLeft is evaluated before getRight, and this order decides which popped result
                // becomes which operand.
                packet.addResult( ProcessStack(packet.getLeft(), packet.getRight(), (SqlOperation)packet.operation) );
                packet.left = packet.right = packet.operation = null;
            } else {
                stackProcessor( packet );
            }
        }
        return packet;
    }
     
    /**
     * Process the PlainSelect to set aliases and columns
     * @param select 
     */
    public void parseSelect( PlainSelect select ) {
        // Walks one SELECT level in a fixed order: FROM first, so that maintable is set before
        // WHERE columns are attributed, then joins, the select list and the WHERE. A FROM
        // sub-select is walked completely, its own WHERE included, before the outer level's joins,
        // columns and WHERE, so its operations sit lower on the stack.
        FromItem from = select.getFromItem();
        
        if( from instanceof Table ){
            Table fromTable = (Table)from;
            // Only the first table encountered becomes the main table; "TOP", set for a FROM
            // sub-select, gives way to the sub-select's table. Tables reached through recursion
            // into other sub-selects or joins never replace it. It is named by the key it has in
            // fromTables and tableData: the alias when it has one.
            if( maintable == null || "TOP".equals(maintable) ){
                maintable = fromTable.getAlias() != null ? fromTable.getAlias().getName() : fromTable.getName();
            }
            SqlStatementTable sqlTable = null;
            // A table with an alias is keyed by the alias, so qualified references must use the
            // alias for the data lookups to find it.
            if( fromTable.getAlias() != null ){
                sqlTable = new SqlStatementTable(fromTable.getName(), fromTable.getAlias().getName());
                fromTables.put(fromTable.getAlias().getName(), sqlTable);
            } else {
                sqlTable = new SqlStatementTable(fromTable.getName(), null);
                fromTables.put(fromTable.getName(), sqlTable);
            }
        } else if( from instanceof ParenthesedSelect ){
            // "TOP" marks that the outermost FROM is a sub-select, and the recursive call replaces
            // it with that sub-select's first table.
            if( maintable == null ){
                maintable = "TOP";
            }
            ParenthesedSelect psfrom = (ParenthesedSelect)from;
            PlainSelect ps2 = psfrom.getPlainSelect();
            parseSelect( ps2 );
        }
        
        parseJoins(select.getJoins());
        parseColumns(select.getSelectItems());
        parseWhere(select.getWhere());
    }
    
    /**
     * Adds each joined table to fromTables and walks joined sub-selects as whole SELECTs, so their
     * tables, columns and WHERE conditions land in the same shared state. Only the joined item is
     * read; the join's ON condition is not examined. A null list is accepted.
     */
    public void parseJoins( List<Join> joins ) {
        if( joins != null ){
            for( Join jj : joins ){
                FromItem jjf = jj.getFromItem();
                
                if( jjf instanceof Table ){
                    Table fromTable = (Table)jjf;
                    // Joined tables are keyed by their alias, or by their name when they have none.
                    SqlStatementTable sqlTable = new SqlStatementTable(fromTable.getName(), fromTable.getAlias() != null ? fromTable.getAlias().getName() : null);
                    fromTables.put(fromTable.getAlias() != null ? fromTable.getAlias().getName() : fromTable.getName(), sqlTable);
                } else if( jjf instanceof ParenthesedSelect ){
                    ParenthesedSelect psfrom = (ParenthesedSelect)jjf;
                    PlainSelect ps2 = psfrom.getPlainSelect();
                    parseSelect( ps2 );
                }
            }
        }
    }

    /**
     * Records select-list items in selectCols. All-columns items go under the item's first token
     * with the column "*", plain columns go under their qualifier or "TOP", and sub-selects in the
     * list are walked as whole SELECTs. Other expressions, such as functions or literals, are not
     * recorded.
     */
    public void parseColumns( List<SelectItem<?>> selectItems ) {
        String columnName = null;
        String tableName = null;
        
        if( selectItems != null ) {
            for( SelectItem si : selectItems ){
                Expression sexp = si.getExpression();
                
                if( sexp instanceof AllColumns ) {
                    addSelectedColumn(si.getASTNode().jjtGetFirstToken().toString(), "*");
                    
                } else if( sexp instanceof  ParenthesedSelect ) {
                    parseSelect( ((ParenthesedSelect)sexp).getPlainSelect() );
                    
                } else if( sexp instanceof Table ) {
                    // A Table item is filed under its name, with the item's last token as the
                    // column.
                    Table ff = (Table)sexp;
                    tableName = ff.getName();
                    columnName = si.getASTNode().jjtGetLastToken().toString();
    
                    addSelectedColumn(tableName, columnName);
                } else if( sexp instanceof Column ){
                    Column eex = (Column) sexp;
                    
                    columnName = eex.getColumnName();
                    
                    
                    // Unqualified select columns go under "TOP", which executeRestCalls reads for
                    // the main table.
                    if( eex.getTable() == null ) {

                        addSelectedColumn("TOP", columnName);
                        
                    } else {
                        tableName = eex.getTable().getName();

                        addSelectedColumn(tableName, columnName);

                    }
                }
                
             
            }
        }
    }

    /**
     * Pushes the where clause onto the operation stack, operator first, then right and left operands.
     * @param expression 
     */
    public void parseWhere( Expression expression ) {
        String columnName = null;
        String tableName = null;
        
        // Only AND, IN, NOT IN, = and != push an operator. Any other kind, such as OR or <, pushes
        // nothing and its operands are not visited. Each binary form pushes its operator, walks
        // the right side and then the left, so the left operand ends up on top.
        if( expression instanceof AndExpression ) {
            
            operationStack.push( new SqlOperation("and") );
            AndExpression exp = (AndExpression) expression;
            parseWhere(exp.getRightExpression());
            parseWhere(exp.getLeftExpression());
        
        } else if( expression instanceof InExpression ) {
            
            InExpression exp = (InExpression)expression;
            if( exp.isNot() ){
                operationStack.push( new SqlOperation("not in") );
            } else {
                operationStack.push( new SqlOperation("in") );
            }
            parseWhere(exp.getRightExpression());
            parseWhere(exp.getLeftExpression());
        
        } else if( expression instanceof EqualsTo ) {
            
            operationStack.push( new SqlOperation("=") );
            EqualsTo exp = (EqualsTo)expression;
            parseWhere(exp.getRightExpression());
            parseWhere(exp.getLeftExpression());
        
        } else if( expression instanceof NotEqualsTo ) {
            
            operationStack.push( new SqlOperation("!=") );
            NotEqualsTo exp = (NotEqualsTo)expression;
            parseWhere(exp.getRightExpression());
            parseWhere(exp.getLeftExpression());
        
        } else if( expression instanceof ParenthesedSelect ) {
            
            ParenthesedSelect exp = (ParenthesedSelect)expression;
            PlainSelect ps = exp.getPlainSelect();
            parseSelect( ps );
            // A sub-select operand is walked into the shared state and then stands as a result
            // named by its FROM item's text with no column, so the compare methods look it up in
            // tableData under that text.
            operationStack.push( new SqlResult(ps.getFromItem().toString(), null) );
        
        } else if( expression instanceof Column ) {
            
            Column exp = (Column)expression;
            tableName = null;
            // An unqualified column is attributed to maintable. A qualified one goes to its
            // qualifier as written, which must equal a fromTables key (the alias when there is
            // one) for the tableData lookup to find it.
            if( exp.getTable() == null ) {
                tableName = maintable;
            } else {
                tableName = exp.getTable().getName();
            }
                
            columnName = exp.getColumnName();
            addWhereColumn(tableName, columnName);
            
            operationStack.push( new SqlResult(tableName, columnName) );
            
        } else if( expression instanceof ParenthesedExpressionList ) {
            
            // String literals in a value list are kept as they are, and integer literals as
            // their decimal text, as a lone integer literal is.
            ParenthesedExpressionList exp = (ParenthesedExpressionList)expression;
            ArrayList<String> values = new ArrayList<String>();
            boolean isFirst = true;
            // For example ('A', 7, 'B') gives the list A, 7, B; other literal kinds, such as
            // decimals, are left out of the list.
            for( Object expI : exp ) {
                if( expI instanceof StringValue ) {
                    values.add( ((StringValue)expI).getValue() );
                } else if( expI instanceof LongValue ) {
                    values.add( Long.toString(((LongValue)expI).getValue()) );
                }
                isFirst = false;
            }
            operationStack.push( new SqlValues(values) );
            
        } else if( expression instanceof Function ) {
                        
            Function exp = (Function)expression;
            String funcName = exp.getName();
            tableName = null;
            
            // Each column parameter records the function name and parameters on its WHERE column
            // and pushes its own operand, while parameters that are not columns push nothing. A
            // function with two column parameters therefore pushes two operands.
            for( Expression inexp : exp.getParameters() ) { 
                if( inexp instanceof Column ) {
                    if( ((Column)inexp).getTable() == null ) {
                        tableName = maintable;
                    } else {
                        tableName = ((Column)inexp).getTable().getName();
                    }
                    columnName = ((Column)inexp).getColumnName();

                    SqlTableCol tabCol = addWhereColumn(tableName, columnName);
                    tabCol.setFunction(funcName);
                    tabCol.setFunctionParams(exp.getParameters());
                    
                    operationStack.push( new SqlResult(tableName, columnName) );
                }
            }
            
        } else if( expression instanceof LongValue ) {
            
            LongValue exp = (LongValue) expression;
            // An integer literal is pushed as its decimal text, so 007 becomes "7".
            operationStack.push( new SqlValues(Long.toString(exp.getValue())) );
            
        } else if( expression instanceof StringValue ) {
            
            StringValue exp = (StringValue) expression;
            operationStack.push( new SqlValues(exp.getValue()));
            
        }
    }
    
    
    /**
     * Appends a column to the list for tableRef, creating the list on first use. The new
     * SqlTableCol gets tableRef as both its table and its alias.
     */
    private void addSelectedColumn( String tableRef, String columnName ) {
        ArrayList<SqlTableCol> list = selectCols.get(tableRef);
        if( list == null ) {
            list = new ArrayList<SqlTableCol>();
            selectCols.put(tableRef, list);
        }
            
        SqlTableCol newCol = new SqlTableCol(tableRef, tableRef, columnName);
        list.add(newCol);
    }
    
    /**
     * Does for whereCols what addSelectedColumn does for selectCols, and returns the new entry so
     * that parseWhere can attach function details to it.
     */
    private SqlTableCol addWhereColumn( String tableRef, String columnName ) {
        ArrayList<SqlTableCol> list = whereCols.get(tableRef);
        if( list == null ) {
            list = new ArrayList<SqlTableCol>();
            whereCols.put(tableRef, list);
        }
            
        SqlTableCol newCol = new SqlTableCol(tableRef, tableRef, columnName);
        list.add(newCol);
        return newCol;
    }
    
    /**
     * Fetches every fromTables entry into tableData under the same key. Rows from later pages are
     * appended to the first page's table, so the stored table keeps the first page's columns; the
     * paging fields are then dropped from it.
     */
    private void loadTableData( String host, absRestCredentials credentials ) throws MalformedURLException, SQLException {
        for( String ttref : fromTables.keySet() ) {
            int offset = 0;
            absTable tbTabData = null;
            // Page through the results until a page reports no more data
            while( offset >= 0 ) {
                absTable interim = executeRestCalls( ttref, host, credentials,offset);
                // The paging flags are read from the page's top row (hasMore "1" or "0"). A page
                // with no rows ends the paging.
                absRow last = pageTop == null || pageTop.getRows().isEmpty() ? null : pageTop.getRows().get(0);
                if( interim.getRows().size() > 0 && last != null && "1".equals(String.valueOf(last.get("hasMore"))) ) {
                    // The next offset is the page's offset plus its limit. For example, offset
                    // "200" and limit "200" give 400. Both values are parsed from strings.
                    offset = Integer.parseInt( String.valueOf(last.get("offset"))) + Integer.parseInt( String.valueOf(last.get("limit")));
                } else {
                    // -1 ends the loop for this table only; the next table starts again from
                    // offset 0.
                    offset = -1;
                }
                if( tbTabData == null) {
                    tbTabData = interim;
                } else {
                    for( absRow rr : interim.getRows() ){
                        tbTabData.addRow(rr);
                    }
                }
            }
            tbTabData.getColumns().remove("RI_LOAD_NUM");
            tbTabData.getColumns().remove("RI_RECORD_ID");
            tbTabData.getColumns().remove("COUNT");
            tbTabData.getColumns().remove("HASMORE");
            tbTabData.getColumns().remove("LIMIT");
            tbTabData.getColumns().remove("OFFSET");
            tableData.put( ttref, tbTabData );
        }
    }
    
    /**
     * Fetches one page of one table with a GET. The fields parameter lists the table's select
     * columns followed by its WHERE columns; a "*" among the select columns removes the parameter
     * and asks for every field. For example, select columns id and name plus the WHERE column dept
     * at offset 200 give the path <table uri>?limit=200&offset=200&fields=id,name,dept.
     */
    private absTable executeRestCalls( String targetTable, String host, absRestCredentials credentials, int offset ) throws MalformedURLException, SQLException {
        
        SqlStatementTable sqlTable = fromTables.get(targetTable);
        
        String cols = "";
        
        ArrayList<SqlTableCol> tableCols = selectCols.get(targetTable);
        ArrayList<SqlTableCol> tableWCols = whereCols.get(targetTable);
        // For the main table the select columns come from "TOP", the unqualified select items, and
        // replace whatever is filed under its own key. The name comparison ignores case.
        if( targetTable.equalsIgnoreCase(maintable) ) {
            tableCols = selectCols.get("TOP");
        }
        boolean isFirst = true;
        if( tableCols != null ){
            for( SqlTableCol stc : tableCols ){
                if( "*".equalsIgnoreCase(stc.getColumn()) ) {
                    cols = null;
                    break;
                } else {
                    cols += (isFirst ? stc.getColumn() : "," +  stc.getColumn());
                    isFirst = false;
                }
            }
        }
        
        // WHERE columns are appended only after a select column has been written, because each one
        // is prefixed with a comma. A column that appears in both lists is sent twice.
        if( StringUtil.isValid(cols) && tableWCols != null ){
            for( SqlTableCol stc : tableWCols ){
                    cols += "," +  stc.getColumn();
            }
        }
        
        String uriString = null;
        if( StringUtil.isValid(cols) == false || "*".equalsIgnoreCase(cols) ) {
            uriString = sqlTable.getUri() + "?limit=200" + "&offset=" + offset;
        } else {
            uriString = sqlTable.getUri() + "?limit=200" + (StringUtil.isValid(cols) ? "&offset=" + offset +"&fields="+cols : "");
        }
        
        // A single trailing slash is dropped from host, so the joined URL has one slash between
        // the host and the table path.
        if( host.endsWith("/") ) {
            host = host.substring(0, host.length() - 1);
        }
        
        URL url = new URL( host + "/" + uriString );
        
        System.out.println( url.toString() );
        
        RestParser rp = new RestParser( url, credentials );
        
        RestCallProperties props = new RestCallProperties();
        props.put("Accept", "application/json");
        props.put("Content-Type", "application/json");
        
        absParserEngine engine = rp.makeCall("GET", props);
        
        // Rows are expected in the response's "items" table. Without it, the "top" table is
        // checked for a row carrying the XXERRORXX key, whose Message becomes the SQLException
        // text. If neither case applies, the method returns the "top" table, or null when there is
        // none.
        absTable absT = engine.getTables().get("items");
        // The page's top table holds its paging flags, read by loadTableData.
        pageTop = engine.getTables().get("top");
        
        if( absT == null ) {
           absT = engine.getTables().get("top");
           if( absT != null && absT.getRows().size() > 0) {
               absRow rr = absT.getRows().get(0);
               if( rr.containsKey("XXERRORXX")) {
                   String message = (String)rr.get("Message");
                   hackLog.write( this.getClass().getSimpleName() + ".processUpdate: " + message);
                   throw new SQLException(message);
               }
           }
        }
        
        return absT;
    }
    
    /**
     * Sends a POST, PATCH or DELETE with the given JSON body, null for DELETE, and returns the
     * first response table not named links. Trailing slashes are trimmed from the host and the
     * table path before they are joined with the id, so the path emp/ with id 7 gives emp/7 under
     * the host. A RestException becomes a one-row table "Exception" whose Message column holds the
     * error text, so write failures come back as data rather than as a thrown exception.
     */
    private absTable executePostRest( String restType, SqlStatementTable targetTable, String payload, String host, absRestCredentials credentials, String uriIdPortion ) throws MalformedURLException {
        
        String uriString = targetTable.getUri();
        if( host.endsWith("/") ) {
            host = host.substring(0, host.length() - 1);
        }
        
        if( uriString.endsWith("/") ) {
            uriString = uriString.substring(0, uriString.length() - 1);
        }
        
        if( StringUtil.isValid(uriIdPortion) ){
            uriString += "/" + uriIdPortion;
        }
        
        URL url = new URL( host + "/" + uriString );
        
        System.out.println( url.toString() );
        
        RestParser rp = new RestParser( url, credentials );
        
        RestCallProperties props = new RestCallProperties();
        props.put("Accept", "application/json");
        props.put("Content-Type", "application/json");
        
        try{
            absParserEngine engine = rp.postCall(restType, payload, props);

            absTable responseTable = null;

            // Tables are taken in the order the key set yields them, and "links" is skipped in any
            // letter case. If links is the only table, the result is null.
            for( String ttName : engine.getTables().keySet() ){
                if( "links".equalsIgnoreCase(ttName)){
                    //Ignore links table
                    continue;
                } else {
                    responseTable = engine.getTables().get(ttName);
                    break;
                }
            }
            return responseTable;
        
        } catch( RestException rest ) {
            
            System.err.println(rest.getMessage());
            
            JsonTable exception = new JsonTable("Exception",false);
            exception.addColumn(new JsonColumn("Message", false,0,1000));

            JsonRow jr = new JsonRow();
            jr.put("Message", rest.getMessage());
            exception.addRow(jr);

            return exception;
        }
        
        
    }
    /**
     * Matches the pair of operand kinds and calls the matching compare method. The table-column or
     * result operand goes first whatever its side, and the new SqlResult keeps its table and
     * column so a later operation can compare against it; for two results, the left one names the
     * new result. Any other pairing, such as two literal values, yields null.
     */
    private absSqlOperation ProcessStack( absSqlOperation left, absSqlOperation right, SqlOperation operation ) {
        
        /*
         * Dispatch on the operand types (1 = values, 2 = table column, 3 = result),
         * passing the operands to the compare methods in a fixed order
         */
        SqlResult newResult = null;
        if( left.getOperationType() == 2
                && right.getOperationType() == 1 ) {
            
            newResult = new SqlResult(((SqlTableCol)left).getTable(), ((SqlTableCol)left).getColumn());
            newResult.setTableData(tableValueCompare((SqlTableCol)left, (SqlValues)right, operation));
            
        } else if( left.getOperationType() == 1
                && right.getOperationType() == 2 ) {
            
            newResult = new SqlResult(((SqlTableCol)right).getTable(), ((SqlTableCol)right).getColumn());
            newResult.setTableData(tableValueCompare((SqlTableCol)right, (SqlValues)left, operation));
            
        } else if( left.getOperationType() == 2
                && right.getOperationType() == 3 ) {
            
            newResult = new SqlResult(((SqlTableCol)left).getTable(), ((SqlTableCol)left).getColumn());
            newResult.setTableData(resultTableCompare((SqlResult)right, (SqlTableCol)left, operation));
            
        } else if( left.getOperationType() == 3
                && right.getOperationType() == 2 ) {
            
            newResult = new SqlResult(((SqlTableCol)right).getTable(), ((SqlTableCol)right).getColumn());
            newResult.setTableData(resultTableCompare((SqlResult)left, (SqlTableCol)right, operation));
            
        } else if( left.getOperationType() == 2
                && right.getOperationType() == 2 ) {
            
            newResult = new SqlResult(((SqlTableCol)left).getTable(), ((SqlTableCol)left).getColumn());
            newResult.setTableData(tableTableCompare((SqlTableCol)left, (SqlTableCol)right, operation));
            
        } else if( left.getOperationType() == 3
                && right.getOperationType() == 3 ) {
            
            newResult = new SqlResult(((SqlResult)left).getTable(), ((SqlResult)left).getColumn());
            newResult.setTableData(resultResultCompare((SqlResult)left, (SqlResult)right, operation));
            
        } else if( left.getOperationType() == 3
                && right.getOperationType() == 1 ) {
            
            newResult = new SqlResult(((SqlResult)left).getTable(), ((SqlResult)left).getColumn());
            newResult.setTableData(resultValueCompare((SqlResult)left, (SqlValues)right, operation));
            
        } else if( left.getOperationType() == 1
                && right.getOperationType() == 3 ) {
            
            newResult = new SqlResult(((SqlResult)right).getTable(), ((SqlResult)right).getColumn());
            newResult.setTableData(resultValueCompare((SqlResult)right, (SqlValues)left, operation));
            
        }
        return newResult;
    }
    
    /**
     * Lists the select-list column names for a table reference. When nothing is filed under the
     * reference, the first fromTables entry whose name or alias equals it, ignoring case, is found
     * and its list is looked up by table name. No match gives an empty list, and a "*" entry is
     * returned as it is.
     */
    private ArrayList<String> resolveCols( String table ) {

        ArrayList<String> resolution = new ArrayList<String>();
        
        ArrayList<SqlTableCol> ss = selectCols.get(table);
        if( ss == null ) {
            for( String ref : fromTables.keySet() ) {
                SqlStatementTable tt = fromTables.get(ref);
                if( tt.name.equalsIgnoreCase(table) || table.equalsIgnoreCase(tt.alias) ) {
                    ss = selectCols.get(tt.getName());
                    break;
                }
            }
        }
        for( SqlTableCol stc : ss != null ? ss : new ArrayList<SqlTableCol>() ) {
            resolution.add(stc.getColumn());
        }
        
        return resolution;
    }
    
    /**
     * True when the two rows hold the same value in every column that both have.
     */
    private boolean agrees( absRow left, absRow right ) {
        // Keys found in only one of the rows are ignored, and Objects.equals lets two nulls match.
        // For example {id:7, dept:A} agrees with {id:7, name:Ann} but not with {id:8}.
        for( String key : left.keySet() ) {
            if( right.containsKey(key) && Objects.equals(left.get(key), right.get(key)) == false ) {
                return false;
            }
        }
        return true;
    }

    /**
     * Copies into left every column that right has and left lacks, then returns left; where both
     * rows have a column, left's value stays. For example {id:7, name:Ann} merged with {id:7,
     * dept:A} becomes {id:7, name:Ann, dept:A}.
     */
    private absRow mergeValues( absRow left, absRow right ) {
        //Add any columns that are not already defined into the row
        for( String rc2 : right.keySet() ){
                        
            if( left.containsKey(rc2) == false ) {

                left.put(rc2, right.get(rc2) );

            }
        }
        return left;
    }
    
    /**
     * Filters a result's rows against literal values, first attaching the fetched table for the
     * result's name if it has no table yet. IN, = and AND keep rows whose column equals a value,
     * once per matching value, so IN ('A','A') adds a matching row twice. NOT IN and != keep the
     * rows that match no value.
     */
    private absTable resultValueCompare( SqlResult result, SqlValues valuesOp, SqlOperation operation ) {
        
        absTable source = result.getTableData();
        if( source == null ){
            result.setTableData( tableData.get(result.getTable()) );
            source = result.getTableData();
        }
        absTable answer = source.duplicate();
        
        if( "in".equalsIgnoreCase(operation.getOperation()) 
                || "=".equalsIgnoreCase(operation.getOperation())  
                || "and".equalsIgnoreCase(operation.getOperation()) ) {
            
            for( absRow ar : source.getRows() ) {
                for( String vv : valuesOp.getValues() ) {
                    // vv.equals(lv) is String.equals, so a row value counts only when it is a
                    // String with the same text: "7" matches "7" but not an Integer 7.
                    Object lv = ar.get( result.getColumn() );
                    // For positive operators, a row is added once per matching value. A row
                    // without a value matches none.
                    if( vv.equals(lv) ) {
                        answer.addRow(ar);
                    }   
                }
            }
        
        } else if( "not in".equalsIgnoreCase(operation.getOperation()) 
                || "!=".equalsIgnoreCase(operation.getOperation())  ) {
            
            for( absRow ar : source.getRows() ) {
                boolean add = true;
                for( String vv : valuesOp.getValues() ) {
                    Object lv = ar.get( result.getColumn() );
                    if( vv.equals(lv) ) {
                        add = false;
                    }   
                }
                if( add ) {
                    answer.addRow(ar);
                }
            }
        
        } else if( "and".equalsIgnoreCase(operation.getOperation()) ){
            
            
        }
            
        return answer;
    }
    
    /**
     * Joins two fetched tables on one column each. For IN, = and AND, every matching pair adds the
     * left row merged with the right row's extra columns; NOT IN and != keep the left rows that
     * match no right row. The left column must hold a value in every left row, because that
     * value's own equals is called.
     */
    private absTable tableTableCompare( SqlTableCol leftTable, SqlTableCol rightTable, SqlOperation operation ) {
        absTable source = tableData.get(leftTable.getTable());
        absTable answer = source.duplicate();
        absTable target = tableData.get(rightTable.getTable());
        if( "in".equalsIgnoreCase(operation.getOperation())
                || "=".equalsIgnoreCase(operation.getOperation())
                || "and".equalsIgnoreCase(operation.getOperation()) ) {
            
            for( absRow ar : source.getRows() ) {
                for( absRow vv : target.getRows() ) {
                    // Each match adds a copy of the left row with the right row's missing columns,
                    // so the output reads like an inner join.
                    if( ar.get( leftTable.getColumn() ).equals( vv.get(rightTable.getColumn() ) ) ) {
                        //Now we merge into row values for the right values
                        answer.addRow(mergeValues(ar.duplicate(),vv));
                       
                    }   
                }
            }
        } else if( "not in".equalsIgnoreCase(operation.getOperation()) 
                || "!=".equalsIgnoreCase(operation.getOperation()) ) {
            
            //Only add rows that match no row on the right
            for( absRow ar : source.getRows() ) {
                boolean add = true;
                for( absRow vv : target.getRows() ) {
                    if( ar.get( leftTable.getColumn() ).equals( vv.get(rightTable.getColumn() ) ) ) {
                        add = false;
                    }   
                }
                if( add ) {
                    answer.addRow(ar);
                }
            }
        }
        
        return answer;
    }
    
    /**
     * Combines two results, attaching the fetched table by name to either result that has none
     * yet. AND on a single table takes the path below. Otherwise, rows pair when the two compare
     * columns hold equal non-null values, and NOT IN and != keep the left rows whose value is null
     * or matches no right row.
     */
    private absTable resultResultCompare( SqlResult left, SqlResult right, SqlOperation operation ) {
        
        absTable source = left.getTableData();
        if( source == null ){
            left.setTableData( tableData.get(left.getTable()) );
            source = left.getTableData();
        }
        absTable answer = source.duplicate();
        
        absTable target = right.getTableData();
        if( target == null ) {
            right.setTableData( tableData.get(right.getTable()) );
            target = right.getTableData();
        }
        
        // Two conditions on the same table joined by AND: the rows that meet both. A joined row is a
        // copy of the table's row with the other table's columns added, so two rows that agree on
        // every column they share stand for the same row, and the answer holds the columns of both.
        if( "and".equalsIgnoreCase(operation.getOperation()) && left.getTable().equals(right.getTable()) ) {
            for( absRow ar : source.getRows() ) {
                for( absRow vv : target.getRows() ) {
                    // For emp filtered by dept = 'A' and by id = 7, the row {id:7, dept:A} is in
                    // both results and agrees with itself, while {id:5, dept:A} disagrees with
                    // every right row on id and drops out.
                    if( agrees(ar, vv) ) {
                        answer.addRow(mergeValues(ar.duplicate(),vv));
                    }
                }
            }
            return answer;
        }
        
        resolveCols(left.getTable());
        // Before any rows are compared, the right side's selected columns are added to the answer.
        // "*" adds all of the target's columns, and a named column is added as a duplicate when
        // the answer lacks it, so that named column must exist in the target.
        ArrayList<String> rightCols = resolveCols(right.getTable());
        
        for( String rc : rightCols ){
            if( rc.equalsIgnoreCase("*") ) {            //Add all columns from  the right side
                
                for( String ab : target.getColumns().keySet() ){
                    absColumn abc = target.getColumn(ab);
                    answer.addColumn(abc);
                }
            } else {
                if( answer.getColumns().containsKey(rc) == false ){
                    answer.addColumn( target.getColumn(rc).duplicate() );
                }
            }
        }
        
        if( "in".equalsIgnoreCase(operation.getOperation()) 
                || "=".equalsIgnoreCase(operation.getOperation())
                || "and".equalsIgnoreCase(operation.getOperation()) ) {
            
            for( absRow ar : source.getRows() ) {
                for( absRow vv : target.getRows() ) {
                    Object lc = ar.get( left.getColumn() );
                    Object rc = vv.get(right.getColumn() );
                    // Null values on either side never pair, so rows without the compare column
                    // drop out of the join.
                    if( lc != null && rc != null ) {
                        if( lc.equals(rc) ) {
                            //Now we merge into row values for the right values
                            answer.addRow(mergeValues(ar.duplicate(),vv));
                        }
                    }
                }
            }
            
        } else if( "not in".equalsIgnoreCase(operation.getOperation()) 
                || "!=".equalsIgnoreCase(operation.getOperation()) ) {
            
            //Only add rows that match no row on the right
            for( absRow ar : source.getRows() ) {
                boolean add = true;
                for( absRow vv : target.getRows() ) {
                    if( ar.get( left.getColumn() ) != null && ar.get( left.getColumn() ).equals( vv.get(right.getColumn() ) ) ) {
                        add = false;
                    }   
                }
                if( add ) {
                    answer.addRow(ar);
                }
            }
        }
        
        return answer;
    }

    /**
     * Works like tableTableCompare, except that the left rows come from a result (fetched by name
     * if it has no table yet) and the right rows from the table column's fetched table. The
     * result's column must hold a value in every left row, because that value's equals is called.
     */
    private absTable resultTableCompare( SqlResult result, SqlTableCol tableCol, SqlOperation operation ) {
        
        absTable source = result.getTableData();
        if( source == null ){
            result.setTableData( tableData.get(result.getTable()) );
            source = result.getTableData();
        }
        absTable answer = source.duplicate();
        
        absTable target = tableData.get(tableCol.getTable());
        
        if( "in".equalsIgnoreCase(operation.getOperation()) 
                || "=".equalsIgnoreCase(operation.getOperation()) 
                || "and".equalsIgnoreCase(operation.getOperation()) ) {
            
            for( absRow ar : source.getRows() ) {
                for( absRow vv : target.getRows() ) {
                    if( ar.get( result.getColumn() ).equals( vv.get(tableCol.getColumn() ) ) ) {
                        //Now we merge into row values for the right values
                        answer.addRow(mergeValues(ar.duplicate(),vv));
                        
                    }   
                }
            }
        
        } else if( "not in".equalsIgnoreCase(operation.getOperation()) 
                || "!=".equalsIgnoreCase(operation.getOperation()) ) {
            
            for( absRow ar : source.getRows() ) {
                boolean add = true;
                for( absRow vv : target.getRows() ) {
                    if( ar.get( result.getColumn() ).equals( vv.get(tableCol.getColumn() ) ) ) {
                        add = false;
                    }   
                }
                if( add ) {
                    answer.addRow(ar);
                }
            }
        }
        
        return answer;
    }
    
    /**
     * Filters a fetched table's rows by literal values, finding the table by the table column's
     * table name. The row value's equals is called with the String literal, so a match needs a row
     * value equal to that String, and the column must be present in every row. Positive operators
     * add a row once per matching value, and negative ones keep the rows that match none.
     */
    private absTable tableValueCompare( SqlTableCol tableOp, SqlValues valuesOp, SqlOperation operation ) {
        absTable source = tableData.get(tableOp.getTable());
        absTable answer = source.duplicate();
        
        if( source == null ){
            source = tableData.get(tableOp.getTableAlias());
        }
        
        if( "in".equalsIgnoreCase(operation.getOperation()) 
                || "=".equalsIgnoreCase(operation.getOperation())  
                || "and".equalsIgnoreCase(operation.getOperation()) ) {
            
            for( absRow ar : source.getRows() ) {
                for( String vv : valuesOp.getValues() ) {
                    if( ar.get( tableOp.getColumn() ).equals(vv) ) {
                        answer.addRow(ar);
                    }   
                }
            }
        
        } else if( "not in".equalsIgnoreCase(operation.getOperation()) 
                || "!=".equalsIgnoreCase(operation.getOperation())  ) {
            
            for( absRow ar : source.getRows() ) {
                boolean add = true;
                for( String vv : valuesOp.getValues() ) {
                    if( ar.get( tableOp.getColumn() ).equals(vv) ) {
                        add = false;
                    }   
                }
                if( add ) {
                    answer.addRow(ar);
                }
            }
        
        } else if( "and".equalsIgnoreCase(operation.getOperation()) ){
            
            
        }
            
        return answer;
    }
    
}
