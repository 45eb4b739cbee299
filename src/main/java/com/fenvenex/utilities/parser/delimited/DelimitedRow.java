package com.fenvenex.utilities.parser.delimited;

import com.fenvenex.utilities.parser.table.absRow;

/**
 * One row of a DelimitedTable, keyed by column name; rows straight from the parser are keyed by
 * field number as text.
 */
public class DelimitedRow extends absRow {

	/**
	 * Starts empty; the engine adds one entry per field event.
	 */
	public DelimitedRow() {
		super();
	}

}
