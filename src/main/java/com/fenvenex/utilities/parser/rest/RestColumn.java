package com.fenvenex.utilities.parser.rest;

import com.fenvenex.utilities.parser.table.absColumn;

/**
 * Column type for REST-parsed tables. Its duplicate method returns a RestColumn with the same
 * name, case setting, data type and length.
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
        return new RestColumn(this.getName(), this.isCaseInsensitive(), this.getDataType(), this.getLength());
    }
}
