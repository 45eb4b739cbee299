/*
 * Holds a list of string values, either stored as given or built from one value in a new list;
 * both constructors pass 1 to the base operation.
 */
package com.fenvenex.utilities.sqlparser.operations;

import java.util.ArrayList;

public class SqlValues extends absSqlOperation {

	  ArrayList<String> values = null;
	  
	  public SqlValues(ArrayList<String> values) {
	    super(1);
	    this.values = values;
	  }
	  
	  public SqlValues(String value) {
	    super(1);
	    this.values = new ArrayList<String>();
	    this.values.add(value);
	  }
	 
	  public String toString() {
	    return "Values ["+values.toString()+"]";
	  }

		public ArrayList<String> getValues() {
			return values;
		}
	}
