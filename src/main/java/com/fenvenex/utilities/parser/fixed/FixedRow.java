package com.fenvenex.utilities.parser.fixed;

import com.fenvenex.utilities.parser.table.absRow;

/**
 * One row of a FixedTable, keyed by column name.
 */
public class FixedRow extends absRow {

  /**
   * Starts empty; filled one field event at a time, then stamped with the RI_ keys.
   */
  public FixedRow() {
    super();
  }

}
