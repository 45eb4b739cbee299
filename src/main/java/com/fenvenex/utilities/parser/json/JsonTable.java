/*
 * A table built from JSON. Every constructor, after running the base constructor, adds the columns
 * RI_LOAD_NUM (type code 0, length 200) and RI_RECORD_ID (type code 1), which the parser fills
 * with the load number and each row's record number.
 */
package com.fenvenex.utilities.parser.json;

import com.fenvenex.utilities.parser.table.absColumn;
import com.fenvenex.utilities.parser.table.absTable;

import java.util.ArrayList;

public class JsonTable extends absTable {
    public JsonTable(boolean isCaseInsensitive) {
        super(isCaseInsensitive);
        JsonColumn loadNum = new JsonColumn("RI_LOAD_NUM", isCaseInsensitive, 0, 200);
        JsonColumn recordId = new JsonColumn("RI_RECORD_ID", isCaseInsensitive, 1, -1);
        addColumn(loadNum);
        addColumn(recordId);
    }

    public JsonTable(String tableName, boolean isCaseInsensitive) {
        super(tableName, isCaseInsensitive);
        JsonColumn loadNum = new JsonColumn("RI_LOAD_NUM", isCaseInsensitive, 0, 200);
        JsonColumn recordId = new JsonColumn("RI_RECORD_ID", isCaseInsensitive, 1, -1);
        addColumn(loadNum);
        addColumn(recordId);
    }

    public JsonTable(String tableName, boolean isCaseInsensitive, ArrayList<absColumn> columns) {
        super(tableName, isCaseInsensitive, columns);
        JsonColumn loadNum = new JsonColumn("RI_LOAD_NUM", isCaseInsensitive, 0, 200);
        JsonColumn recordId = new JsonColumn("RI_RECORD_ID", isCaseInsensitive, 1, -1);
        addColumn(loadNum);
        addColumn(recordId);
    }

    @Override
    public absTable duplicate() {
        // The copy takes this table's name, case flag and last record number, then a duplicate of
        // each of its columns. No rows are put into it.
        JsonTable newTable = new JsonTable(getTableName(), isCaseInsensitive());
        newTable.setLastRecordNum(getLastRecordNum());
        for (String columnName : getColumns().keySet()) {
            absColumn col = getColumn(columnName).duplicate();
            newTable.addColumn(col);
        }
        return newTable;
    }
}
