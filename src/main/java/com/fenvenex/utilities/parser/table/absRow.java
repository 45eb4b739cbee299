/*
 * A row is an ordered map from column name to value; duplicate gives a shallow copy via clone.
 */
package com.fenvenex.utilities.parser.table;

import java.util.LinkedHashMap;

public abstract class absRow extends LinkedHashMap<String, Object> {

    public absRow() {
        super();
    }

    public absRow duplicate() {
        return (absRow) this.clone();
    }

}
