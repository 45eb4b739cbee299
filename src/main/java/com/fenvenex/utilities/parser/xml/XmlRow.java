package com.fenvenex.utilities.parser.xml;

import com.fenvenex.utilities.parser.table.absRow;

/**
 * One row of a XmlTable, keyed by column name.
 */
public class XmlRow extends absRow {

    /**
     * Starts with no values; the engine creates a row only once a leaf element has text.
     */
    public XmlRow() {
        super();
    }

}
