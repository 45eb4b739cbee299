package com.fenvenex.utilities.sqlparser.operations;

/**
 * One entry of the operation stack built from a WHERE clause. Types: 0 operator (SqlOperation),
 * 1 values (SqlValues), 2 table column (SqlTableCol), 3 result (SqlResult).
 */
public abstract class absSqlOperation {

	  /**
	   * Set once by the subclass constructor; there is no setter.
	   */
	  private int operationType;

	  public absSqlOperation(int operationType) {
	    this.operationType = operationType;
	  }

		public int getOperationType() {
			return operationType;
		}
	}
