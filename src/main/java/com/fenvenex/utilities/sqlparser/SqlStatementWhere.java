/*
 * Holds one item of a where clause, tagged by a type string. OPERATION keeps an operator, TABLECOL
 * keeps a table alias and column, and RIGHTCOMPARE keeps the right-hand text of a comparison. The
 * constructor used decides which fields are set; the others stay null.
 */
package com.fenvenex.utilities.sqlparser;

import com.fenvenex.utilities.StringUtil;

public class SqlStatementWhere {

    private String type;
    private String op;
    private String tableAlias;
    private String column;
    private String rightcompare;

    public SqlStatementWhere(String op) {
        type = "OPERATION";
        this.op = op;
    }

    public SqlStatementWhere(String tableAlias, String column) {
        type = "TABLECOL";
        this.tableAlias = tableAlias;
        this.column = column;
    }

    /**
     * placebo only gives this constructor a signature distinct from the alias-and-column one; its
     * value is not stored.
     */
    public SqlStatementWhere(int placebo, String rightcompare) {
        type = "RIGHTCOMPARE";
        this.rightcompare = rightcompare;
    }

    /**
     * Passes each of the five fields through StringUtil.rpad with 15 and a space, showing a null
     * field as a single space. The results are joined with colons into one line, such as
     * printWhereStack prints.
     */
    public String toString() {

        return StringUtil.rpad(getType() == null ? " " : getType(), 15, " ") + ": " +
                  StringUtil.rpad(getOp() == null ? " " : getOp(), 15, " ") + " : " +
                  StringUtil.rpad(getTableAlias() == null ? " " : getTableAlias(), 15, " ") + " : " +
                  StringUtil.rpad(getColumn() == null ? " " : getColumn(), 15, " ") + " : " +
                  StringUtil.rpad(getRightcompare() == null ? " " : getRightcompare(), 15, " ");
    }

    /**
     * @return the type
     */
    public String getType() {
        return type;
    }

    /**
     * @return the op
     */
    public String getOp() {
        return op;
    }

    /**
     * @return the tableAlias
     */
    public String getTableAlias() {
        return tableAlias;
    }

    /**
     * @return the column
     */
    public String getColumn() {
        return column;
    }

    /**
     * @return the rightcompare
     */
    public String getRightcompare() {
        return rightcompare;
    }
}
