/*
 * Table built from a SQL loader control file; each constructor adds two fixed columns after
 * whatever the parent received. RI_LOAD_NUM is a string of length 200, and RI_RECORD_ID is a
 * number with no length. duplicate rebuilds the table through the name constructor, copies the
 * last record number and adds a copy of every column of this table.
 */
package com.fenvenex.utilities.parser.sqlloader;

import com.fenvenex.utilities.parser.table.absColumn;
import com.fenvenex.utilities.parser.table.absTable;

import java.util.ArrayList;

public class SqlLoaderTable extends absTable {
    public SqlLoaderTable(boolean isCaseInsensitive) {
        super(isCaseInsensitive);
        SqlLoaderColumn loadNum = new SqlLoaderColumn("RI_LOAD_NUM", isCaseInsensitive, 0, 200);
        SqlLoaderColumn recordId = new SqlLoaderColumn("RI_RECORD_ID", isCaseInsensitive, 1, -1);
        addColumn(loadNum);
        addColumn(recordId);
    }

    public SqlLoaderTable(String tableName, boolean isCaseInsensitive) {
        super(tableName, isCaseInsensitive);
        SqlLoaderColumn loadNum = new SqlLoaderColumn("RI_LOAD_NUM", isCaseInsensitive, 0, 200);
        SqlLoaderColumn recordId = new SqlLoaderColumn("RI_RECORD_ID", isCaseInsensitive, 1, -1);
        addColumn(loadNum);
        addColumn(recordId);
    }

    public SqlLoaderTable(String tableName, boolean isCaseInsensitive, ArrayList<absColumn> columns) {
        super(tableName, isCaseInsensitive, columns);
        SqlLoaderColumn loadNum = new SqlLoaderColumn("RI_LOAD_NUM", isCaseInsensitive, 0, 200);
        SqlLoaderColumn recordId = new SqlLoaderColumn("RI_RECORD_ID", isCaseInsensitive, 1, -1);
        addColumn(loadNum);
        addColumn(recordId);
    }

    @Override
    public absTable duplicate() {
        // The new table already holds its own two fixed columns before this table's columns, which
        // include the fixed ones, are copied in.
        SqlLoaderTable newTable = new SqlLoaderTable(this.getTableName(), this.isCaseInsensitive());
        newTable.setLastRecordNum(this.getLastRecordNum());

        for (String columnName : this.getColumns().keySet()) {
            absColumn col = this.getColumn(columnName).duplicate();
            newTable.addColumn(col);
        }

        return newTable;
    }
}
