/*
 * Table type for REST-parsed data: every constructor first sets up the base table with the given
 * name, case setting and any supplied columns, then appends two fixed columns, RI_LOAD_NUM with
 * length 200 and RI_RECORD_ID with length -1. duplicate builds a fresh table through a constructor
 * and copies columns one at a time.
 */
package com.fenvenex.utilities.parser.rest;

import com.fenvenex.utilities.parser.table.absColumn;
import com.fenvenex.utilities.parser.table.absTable;

import java.util.ArrayList;

public class RestTable extends absTable {

    public RestTable( boolean isCaseInsensitive) {

        super(isCaseInsensitive);
        RestColumn loadNum = new RestColumn("RI_LOAD_NUM", isCaseInsensitive, 0, 200);
        RestColumn recordId = new RestColumn("RI_RECORD_ID", isCaseInsensitive, 1, -1);

        this.addColumn( loadNum);
        this.addColumn( recordId);
    }

    public RestTable( String tableName, boolean isCaseInsensitive) {
        super(tableName, isCaseInsensitive);
        RestColumn loadNum = new RestColumn("RI_LOAD_NUM", isCaseInsensitive, 0, 200);
        RestColumn recordId = new RestColumn("RI_RECORD_ID", isCaseInsensitive, 1, -1);

        this.addColumn( loadNum);
        this.addColumn( recordId);
    }

    /**
     * The supplied columns reach the base constructor first, so the two fixed columns are added
     * after them.
     */
    public RestTable(String tableName, boolean isCaseInsensitive, ArrayList<absColumn> columns) {
        super(tableName, isCaseInsensitive, columns);
        RestColumn loadNum = new RestColumn("RI_LOAD_NUM", isCaseInsensitive, 0, 200);
        RestColumn recordId = new RestColumn("RI_RECORD_ID", isCaseInsensitive, 1, -1);

        this.addColumn( loadNum);
        this.addColumn( recordId);
    }

    //==================================================================================
    @Override
    public absTable duplicate() {
        // The new table gets the two fixed columns from this constructor, then the last record
        // number and a duplicate of every column held here; rows are not copied.
        RestTable newTable = new RestTable( this.getTableName(), this.isCaseInsensitive());
        newTable.setLastRecordNum(this.getLastRecordNum());

        for( String columnName: this.getColumns().keySet()) {
            absColumn col = this.getColumn( columnName).duplicate();
            newTable.addColumn(col);
        }

        return newTable;
    }

}
