/*
 * Column type for tables built from XML. Its constructors pass their settings up to absColumn, and
 * duplicate builds a new case-insensitive column with the same name, data type and length.
 */
package com.fenvenex.utilities.parser.xml;

import com.fenvenex.utilities.parser.json.JsonColumn;
import com.fenvenex.utilities.parser.table.absColumn;

public class XmlColumn extends absColumn {

    public XmlColumn(boolean caseInsensitive) {
        super(true);
    }

    public XmlColumn(String name, boolean isCaseInsensitive, int dataType, int length) {
        super(name, isCaseInsensitive, dataType, length);
    }

    @Override
    public absColumn duplicate() {
        return new JsonColumn(getName(), true, getDataType(), getLength());
    }

}
