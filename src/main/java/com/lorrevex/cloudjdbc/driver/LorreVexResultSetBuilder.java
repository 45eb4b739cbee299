package com.lorrevex.cloudjdbc.driver;

import java.sql.ResultSet;
import java.util.ArrayList;

/**
 * Builds the rows of a driver command's answer: makeRow starts a row, addTuple gives it a column's
 * value, and a column name not met before adds a column.
 */
public class LorreVexResultSetBuilder {

	private ArrayList<String> columns = new ArrayList<String>();
	private ArrayList<ArrayList<String>> built = new ArrayList<ArrayList<String>>();

	public void makeRow() {
		built.add(new ArrayList<String>());
	}

	public void addTuple(String column, String value) {
		if (!columns.contains(column)) {
			columns.add(column);
		}
		// makeRow must come first. On an empty builder this index is -1 and get throws
		// IndexOutOfBoundsException.
		ArrayList<String> row = built.get(built.size() - 1);
		// Only the current row is padded. After rows {a} then {a,b}, the first row's array has
		// length 1 and the second has length 2.
		while (row.size() < columns.size()) {
			row.add(null);
		}
		// Setting the same column twice in one row keeps the last value.
		row.set(columns.indexOf(column), value);
	}

	public ResultSet getRset() {
		ArrayList<String[]> rows = new ArrayList<String[]>();
		for (ArrayList<String> row : built) {
			rows.add(row.toArray(new String[0]));
		}
		return new TeStaticArrayResultSet(columns, rows);
	}
}
