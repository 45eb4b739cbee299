package com.fenvenex.utilities.sqlparser.core;

import com.fenvenex.utilities.sqlparser.SqlParserEngineListener;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.conditional.OrExpression;
import net.sf.jsqlparser.expression.operators.relational.ComparisonOperator;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.AllTableColumns;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.update.Update;

/**
 * Parses one statement with JSqlParser and walks it, firing the listener in statement order:
 * enterStatement, the selected columns, the tables, startWhere and each WHERE comparison (column,
 * operator, right-hand value), then exitStatement. Missing names and aliases are passed as "".
 */
public class SqlParserEngine {

  private SqlParserEngineListener listener;
  /**
   * A stack of context names; every push in the walk has a matching pop, so the listener sees the
   * current nesting, e.g. STMTSELECT then WHERE.
   */
  private TokenContext ctxt = new TokenContext();
  private String result = null;

  private SqlParserEngine(SqlParserEngineListener listener) {
    this.listener = listener;
  }

  /**
   * Each call builds a new engine, so the context stack and result are never shared between
   * statements.
   */
  public static SqlParserEngine parse(String sql, SqlParserEngineListener listener) throws ParseException {
    SqlParserEngine engine = new SqlParserEngine(listener);
    Statement stmt = null;
    try {
      stmt = CCJSqlParserUtil.parse(sql);
    } catch (JSQLParserException e) {
      throw new ParseException(e.getMessage());
    }
    // The printed text is kept before the walk so every exitStatement receives it.
    engine.result = stmt.toString();

    // Only these four statement types are walked; any other, such as a set operation like UNION,
    // throws ParseException after parsing succeeds.
    if (stmt instanceof PlainSelect) {
      engine.walkSelect((PlainSelect) stmt);
    } else if (stmt instanceof Insert) {
      // INSERT carries no WHERE, so null is passed and walkWhere fires nothing.
      engine.walkTableStatement(TokenContext.STMTINSERT, TokenContext.STMT_TYPE_INSERT, ((Insert) stmt).getTable(), null);
    } else if (stmt instanceof Update) {
      engine.walkTableStatement(TokenContext.STMTUPDATE, TokenContext.STMT_TYPE_UPDATE, ((Update) stmt).getTable(), ((Update) stmt).getWhere());
    } else if (stmt instanceof Delete) {
      engine.walkTableStatement(TokenContext.STMTDELETE, TokenContext.STMT_TYPE_DELETE, ((Delete) stmt).getTable(), ((Delete) stmt).getWhere());
    } else {
      throw new ParseException("Unsupported statement: " + engine.result);
    }
    return engine;
  }

  /**
   * The statement text as JSqlParser prints it back.
   */
  public String getResult() {
    return result;
  }

  private void walkSelect(PlainSelect select) throws ParseException {
    ctxt.push(TokenContext.STMTSELECT);
    listener.enterStatement(ctxt, TokenContext.STMT_TYPE_SELECT);

    ctxt.push(TokenContext.SELECTLIST);
    // Items fire in the order written in the select list.
    for (SelectItem<?> item : select.getSelectItems()) {
      Expression exp = item.getExpression();
      if (exp instanceof AllTableColumns) {
        listener.handleSelectFullRecord(ctxt, ((AllTableColumns) exp).getTable().getName(), new StringBuffer("*"));
      } else if (exp instanceof AllColumns) {
        listener.handleSelectFullRecord(ctxt, "", new StringBuffer("*"));
      } else if (exp instanceof Column) {
        handleColumn((Column) exp);
      } else {
        // Anything other than a star or a bare column, e.g. "a+b AS total", is passed as its
        // printed text with its alias, or "" when there is none.
        listener.handleSelectedColumnExpression(ctxt, new StringBuffer(exp.toString()),
            new StringBuffer(item.getAlias() == null ? "" : item.getAlias().getName()));
      }
    }
    ctxt.pop();

    // Tables are reported after the select list, so columns arrive before the tables their aliases
    // refer to.
    ctxt.push(TokenContext.TABLESPEC);
    handleFromItem(select.getFromItem());
    if (select.getJoins() != null) {
      for (Join join : select.getJoins()) {
        // Only the joined item is reported; an ON condition is not walked.
        handleFromItem(join.getFromItem());
      }
    }
    ctxt.pop();

    // The WHERE walk runs after the tables, so aliases are known when comparisons arrive.
    walkWhere(select.getWhere());
    listener.exitStatement(ctxt, TokenContext.STMT_TYPE_SELECT, new StringBuffer(result));
    // Matches the push of STMTSELECT, leaving the stack empty.
    ctxt.pop();
  }

  private void walkTableStatement(String context, int statementType, Table table, Expression where) throws ParseException {
    ctxt.push(context);
    listener.enterStatement(ctxt, statementType);
    ctxt.push(TokenContext.TABLESPEC);
    handleFromItem(table);
    ctxt.pop();
    walkWhere(where);
    listener.exitStatement(ctxt, statementType, new StringBuffer(result));
    ctxt.pop();
  }

  private void handleFromItem(FromItem item) throws ParseException {
    // A FROM item that is not a table, such as a subquery, fires no callback.
    if (item instanceof Table) {
      Table table = (Table) item;
      listener.handleTable(ctxt, new StringBuffer(table.getName()),
          new StringBuffer(table.getAlias() == null ? "" : table.getAlias().getName()));
    }
  }

  private void handleColumn(Column col) throws ParseException {
    // An unqualified column passes "" as its table.
    listener.handleColumn(ctxt, new StringBuffer(col.getTable() == null ? "" : col.getTable().getName()),
        new StringBuffer(col.getColumnName()));
  }

  private void walkWhere(Expression where) throws ParseException {
    if (where == null)
      return;
    ctxt.push(TokenContext.WHERE);
    listener.startWhere();
    walkCondition(where);
    ctxt.pop();
  }

  /**
   * AND, OR and brackets are walked into; each comparison fires its left column, its operator and
   * its right-hand value (a string literal without its quotes).
   */
  private void walkCondition(Expression exp) throws ParseException {
    // AND and OR are walked the same way, so the listener cannot tell which one joined two
    // comparisons.
    if (exp instanceof AndExpression || exp instanceof OrExpression) {
      walkCondition(((BinaryExpression) exp).getLeftExpression());
      walkCondition(((BinaryExpression) exp).getRightExpression());
    } else if (exp instanceof Parenthesis) {
      walkCondition(((Parenthesis) exp).getExpression());
    } else if (exp instanceof ExpressionList) {
      for (Object inner : (ExpressionList<?>) exp) {
        walkCondition((Expression) inner);
      }
    } else if (exp instanceof ComparisonOperator) {
      ComparisonOperator comp = (ComparisonOperator) exp;
      // When the left side is not a column, the operator and right value still fire without a
      // column before them.
      if (comp.getLeftExpression() instanceof Column) {
        handleColumn((Column) comp.getLeftExpression());
      }
      listener.handleCompareOp(comp.getStringExpression());
      Expression right = comp.getRightExpression();
      // A number or other non-string value arrives as its printed text, so 5 arrives as "5" and
      // 'abc' as abc. Conditions of other kinds, such as IN or LIKE, fire nothing.
      listener.handleCompareRight(right instanceof StringValue ? ((StringValue) right).getValue() : right.toString());
    }
  }
}
