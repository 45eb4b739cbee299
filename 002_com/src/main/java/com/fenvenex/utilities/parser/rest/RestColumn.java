package com.fenvenex.utilities.parser.rest;

import com.fenvenex.utilities.parser.json.JsonColumn;
import com.fenvenex.utilities.parser.table.absColumn;

/**
 * Column type for REST-parsed tables. Its duplicate method returns a JsonColumn with the same
 * name, data type and length, always case-sensitive.
 */
public class RestColumn extends absColumn {
    public RestColumn(boolean caseInsensitive) {
        super(false);
    }
    public RestColumn( String name, boolean isCaseInsensitive, int dataType, int length) {
        super(name, isCaseInsensitive, dataType, length);
    }

    //=====================================================================================
    @Override
    public absColumn duplicate() {
        JsonColumn jc = new JsonColumn(this.getName(), false, this.getDataType(), this.getLength());
        return jc;
    }
}
