package com.fenvenex.utilities.sqlparser.operations;

/**
 * An operator of the WHERE clause: "and", "in", "not in", "=" or "!=".
 */
public class SqlOperation extends absSqlOperation {

	  String operation = null;

	  public SqlOperation(String operation) {
	    // Type 0 marks an operator entry on the operation stack.
	    super(0);
	    this.operation = operation;
	  }

	  public String toString() {
	    return "Operation ["+operation+"]";
	  }

		public String getOperation() {
			return operation;
		}
	}
