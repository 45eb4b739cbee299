/*
 * Table type for delimited data that adds two bookkeeping columns after the superclass is built:
 * RI_LOAD_NUM (type 0, length 200) and RI_RECORD_ID (type 1, length -1). DelimitedParserEngine
 * fills them in each row with the load id and the table's bumped record id.
 */
package com.fenvenex.utilities.parser.delimited;

import com.fenvenex.utilities.parser.table.absColumn;
import com.fenvenex.utilities.parser.table.absTable;

import java.util.ArrayList;

public class DelimitedTable extends absTable {

	public DelimitedTable(boolean isCaseInsensitive){
		super(isCaseInsensitive);
		DelimitedColumn loadNum = new DelimitedColumn("RI_LOAD_NUM", isCaseInsensitive, 0, 200);
		DelimitedColumn recordId = new DelimitedColumn("RI_RECORD_ID", isCaseInsensitive, 1, -1);
		this.addColumn(loadNum);
		this.addColumn(recordId);
	}

	public DelimitedTable(String tableName, boolean isCaseInsensitive){
		// The superclass gets true here and in the three-argument constructor, so
		// isCaseInsensitive only reaches the two added columns.
		super(tableName, true);
		DelimitedColumn loadNum = new DelimitedColumn("RI_LOAD_NUM", isCaseInsensitive, 0, 200);
		DelimitedColumn recordId = new DelimitedColumn("RI_RECORD_ID", isCaseInsensitive, 1, -1);
		this.addColumn(loadNum);
		this.addColumn(recordId);
	}
	
	public DelimitedTable(String tableName, boolean isCaseInsensitive,
							ArrayList<absColumn> columns) {
		super(tableName, true, columns);
		DelimitedColumn loadNum = new DelimitedColumn("RI_LOAD_NUM", isCaseInsensitive, 0, 200);
		DelimitedColumn recordId = new DelimitedColumn("RI_RECORD_ID", isCaseInsensitive, 1, -1);
		this.addColumn(loadNum);
		this.addColumn(recordId);
	}

	/**
	 * Copies the columns and the last record number but not the rows. The constructor has already
	 * added the two RI columns before the loop adds copies of every column.
	 */
	public absTable duplicate() {
		DelimitedTable newTable = new DelimitedTable(this.getTableName(), this.isCaseInsensitive());
		newTable.setLastRecordNum(this.getLastRecordNum());
		for (String columnName : this.getColumns().keySet()) {
			absColumn col = this.getColumn(columnName).duplicate();
			newTable.addColumn(col);
		}
		return newTable;
	}

}
