package com.fenvenex.utilities.parser.json;

import com.fenvenex.utilities.parser.table.absRow;

/**
 * One row of a JsonTable, keyed by column name.
 */
public class JsonRow extends absRow {

    /**
     * Starts empty; JsonRow adds no state of its own to absRow.
     */
    public JsonRow() {
        super();
    }

}
