/*
 * Column type for delimited tables. The one-argument constructor and duplicate give absColumn true
 * for case insensitivity whatever the caller passes, and duplicate copies the name, data type and
 * length.
 */
package com.fenvenex.utilities.parser.delimited;

import com.fenvenex.utilities.parser.table.absColumn;

public class DelimitedColumn extends absColumn {

	public DelimitedColumn(boolean caseInsensitive) {
		super(true);
	}

	public DelimitedColumn(String name, boolean isCaseInsensitive, int dataType, int length) {
		super(name, isCaseInsensitive, dataType, length);
	}

	public absColumn duplicate() {
		return new DelimitedColumn(this.getName(), true, this.getDataType(), this.getLength());
	}
}
