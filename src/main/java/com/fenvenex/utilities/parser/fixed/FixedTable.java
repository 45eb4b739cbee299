/*
 * Table for fixed-width rows whose every constructor appends two columns after the base setup:
 * RI_LOAD_NUM (data type 0, length 200) and RI_RECORD_ID (data type 1, length -1), which
 * FixedParserEngine fills on each row. duplicate rebuilds the table from its name and case flag,
 * carries over the last record number, and then adds a duplicate of each column of this table.
 */
package com.fenvenex.utilities.parser.fixed;

import com.fenvenex.utilities.parser.table.absColumn;
import com.fenvenex.utilities.parser.table.absTable;

import java.util.ArrayList;

public class FixedTable extends absTable {

  public FixedTable(boolean isCaseInsensitive) {
    super(isCaseInsensitive);
    FixedColumn loadNum = new FixedColumn("RI_LOAD_NUM", isCaseInsensitive, 0, 200);
    FixedColumn recordId = new FixedColumn("RI_RECORD_ID", isCaseInsensitive, 1, -1);
    this.addColumn(loadNum);
    this.addColumn(recordId);
  }

  public FixedTable(String tableName, boolean isCaseInsensitive) {
    super(tableName, isCaseInsensitive);
    FixedColumn loadNum = new FixedColumn("RI_LOAD_NUM", isCaseInsensitive, 0, 200);
    FixedColumn recordId = new FixedColumn("RI_RECORD_ID", isCaseInsensitive, 1, -1);
    this.addColumn(loadNum);
    this.addColumn(recordId);
  }

  public FixedTable(String tableName, boolean isCaseInsensitive, ArrayList<absColumn> columns) {
    super(tableName, isCaseInsensitive, columns);
    FixedColumn loadNum = new FixedColumn("RI_LOAD_NUM", isCaseInsensitive, 0, 200);
    FixedColumn recordId = new FixedColumn("RI_RECORD_ID", isCaseInsensitive, 1, -1);
    this.addColumn(loadNum);
    this.addColumn(recordId);
  }


  @Override
  public absTable duplicate() {
    FixedTable newTable = new FixedTable(this.getTableName(), this.isCaseInsensitive());
    newTable.setLastRecordNum(this.getLastRecordNum());
    // Every column here, the RI columns included, is duplicated and added after the two RI columns
    // the constructor already put in the new table.
    for (String columnName : this.getColumns().keySet()) {
      absColumn col = this.getColumn(columnName).duplicate();
      newTable.addColumn(col);
    }
    return newTable;
  }

}
