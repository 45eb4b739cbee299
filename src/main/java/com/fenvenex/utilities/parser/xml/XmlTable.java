/*
 * Table for XML input. Every constructor, after the base setup, registers two bookkeeping columns:
 * RI_LOAD_NUM with data type 0 and length 200, and RI_RECORD_ID with data type 1 and length -1.
 * These are the names XmlParserEngine fills on each finished row. duplicate builds a new table
 * with the same name, case flag and last record number, and adds a duplicate of each column.
 */
package com.fenvenex.utilities.parser.xml;

import com.fenvenex.utilities.parser.json.JsonColumn;
import com.fenvenex.utilities.parser.json.JsonTable;
import com.fenvenex.utilities.parser.table.absColumn;
import com.fenvenex.utilities.parser.table.absTable;

import java.util.ArrayList;

public class XmlTable extends absTable {

    public XmlTable(boolean isCaseInsensitive) {
        super(isCaseInsensitive);

        //Add the special columns
        JsonColumn loadNum = new JsonColumn("RI_LOAD_NUM", isCaseInsensitive, 0, 200);
        JsonColumn recordId = new JsonColumn("RI_RECORD_ID", isCaseInsensitive, 1, -1);
        addColumn(loadNum);
        addColumn(recordId);
    }

    public XmlTable(String tableName, boolean isCaseInsensitive) {
        super(tableName, isCaseInsensitive);

        //Add the special columns
        JsonColumn loadNum = new JsonColumn("RI_LOAD_NUM", isCaseInsensitive, 0, 200);
        JsonColumn recordId = new JsonColumn("RI_RECORD_ID", isCaseInsensitive, 1, -1);
        addColumn(loadNum);
        addColumn(recordId);

    }

    /**
     * Columns passed in go to the base class first; the two bookkeeping columns are added after
     * them.
     */
    public XmlTable(String tableName, boolean isCaseInsensitive, ArrayList<absColumn> columns) {
        super(tableName, isCaseInsensitive, columns);

        //Add the special columns
        JsonColumn loadNum = new JsonColumn("RI_LOAD_NUM", isCaseInsensitive, 0, 200);
        JsonColumn recordId = new JsonColumn("RI_RECORD_ID", isCaseInsensitive, 1, -1);
        addColumn(loadNum);
        addColumn(recordId);
    }

    @Override
    public absTable duplicate() {
        JsonTable newTable = new JsonTable(getTableName(), isCaseInsensitive());
        // Carrying the last record number over lets record ids in the copy continue from this
        // table's.
        newTable.setLastRecordNum(this.getLastRecordNum());

        // Iterates every column this table holds, the bookkeeping ones included, duplicating each.
        for (String columnName : getColumns().keySet()) {
            absColumn col = getColumn(columnName).duplicate();
            newTable.addColumn(col);
        }

        return newTable;
    }

}
