/*
 * A column of a table built from JSON; the constructors pass values on to the base column, and
 * duplicate makes a new column with the same name, type code and length.
 */
package com.fenvenex.utilities.parser.json;

import com.fenvenex.utilities.parser.table.absColumn;

public class JsonColumn extends absColumn {
    public JsonColumn(boolean caseInsensitive) {
      super(false);
    }

    public JsonColumn(String name, boolean isCaseInsensitive, int dataType, int length) {
        super(name, isCaseInsensitive, dataType, length);
    }

    @Override
    public absColumn duplicate() {
        return new JsonColumn(this.getName(), false, this.getDataType(), this.getLength());
    }
}
