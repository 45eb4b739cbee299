package com.fenvenex.utilities.sqlparser.operations;

import com.fenvenex.utilities.parser.table.absTable;

/**
 * A column of a table (column null for the whole table) and, once loaded or compared, the rows
 * that belong to it.
 */
public class SqlResult extends absSqlOperation {

	  String table = null;
	  String column = null;
	  absTable tableData = null;

	  public SqlResult(String table, String column) {
	    // Type 3 marks a result entry.
	    super(3);
	    this.table = table;
	    this.column = column;
	  }

	  public String toString() {
	    // A whole-table result prints its column as null, e.g. "Result [T.null]".
	    return "Result ["+table+"."+column+"]";
	  }

		public String getTable() {
			return table;
		}

		public String getColumn() {
			return column;
		}

		public absTable getTableData() {
			return tableData;
		}

		/**
		 * The rows stay null until set here.
		 */
		public void setTableData(absTable tableData) {
			this.tableData = tableData;
		}
	}
