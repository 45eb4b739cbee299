package com.fenvenex.utilities.sqlparser;

/**
 * A column named in a statement, with the table alias it was qualified by ("" when none); "*"
 * stands for a full record.
 */
public class SqlStatementColumn {

    private String columnName;
    private String tableAlias;

    public SqlStatementColumn(String columnName, String tableAlias) {
        this.columnName = columnName;
        this.tableAlias = tableAlias;
    }

    public String getColumnName() {
        return columnName;
    }

    public String getTableAlias() {
        return tableAlias;
    }

    public String toString() {
        // With alias "t" and column "id" this gives "t.id"; a null or empty alias gives just "id".
        return ((tableAlias == null || tableAlias.length() == 0) ? "" : tableAlias + ".") + columnName;
    }
}
