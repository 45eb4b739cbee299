package com.fenvenex.utilities.sqlparser.operations;

import java.util.List;

/**
 * A column of a table named in a statement, possibly used as an argument of a function.
 */
public class SqlTableCol extends absSqlOperation {

	  String table = null;
	  String tableAlias = null;
	  String column = null;
	  String function = null;
	  List<?> functionParams = null;

	  public SqlTableCol(String table, String tableAlias, String column) {
	    // Type 2 marks a table-column entry.
	    super(2);
	    this.table = table;
	    this.tableAlias = tableAlias;
	    this.column = column;
	  }

	  public String toString() {
	    // The alias and any function are not printed.
	    return "TableCol ["+table+"."+column+"]";
	  }

		public String getTable() {
			return table;
		}

		public String getTableAlias() {
			return tableAlias;
		}

		public String getColumn() {
			return column;
		}

		public void setFunction(String function) {
			this.function = function;
		}

		public void setFunctionParams(List<?> functionParams) {
			this.functionParams = functionParams;
		}
	}
