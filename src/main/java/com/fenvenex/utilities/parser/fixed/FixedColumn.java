/*
 * Column type for fixed-width tables; duplicate builds a new column with the same name, data type
 * and length, always passing true for case-insensitivity.
 */
package com.fenvenex.utilities.parser.fixed;

import com.fenvenex.utilities.parser.table.absColumn;

public class FixedColumn extends absColumn {

  public FixedColumn(boolean caseInsensitive) {
    super(true);
  }

  public FixedColumn(String name, boolean isCaseInsensitive, int dataType, int length) {
    super(name, isCaseInsensitive, dataType, length);
  }

  @Override
  public absColumn duplicate() {
    return new FixedColumn(this.getName(), true, this.getDataType(), this.getLength());
  }

}
