/*
 * Drives a FixedParser over an input stream and turns its events into rows: field events fill a
 * FixedRow, and each newline or end of data hands that row to processRow. processRow picks the
 * row's record type from the specification, creates one table per record type on its first row,
 * stamps the load and record ids, and stores the row. parseType selects the work: 1, 3 and 4 build
 * rows, 4 leaves them out of the table, and 3 and 4 also pass each row to assertRow and call
 * closeTables once the stream is exhausted.
 */
package com.fenvenex.utilities.parser.fixed;

import com.fenvenex.utilities.parser.fixed.impl.FixedParser;
import com.fenvenex.utilities.parser.fixed.impl.FixedSpecification;
import com.fenvenex.utilities.parser.table.absParserEngine;

import java.io.InputStream;
import java.sql.SQLException;

public class FixedParserEngine extends absParserEngine {

  private char delimiter              = ',';
  private boolean quoteContained      = false;
  private boolean trimFields          = false;

  /**
   * Must be set before parse, because FixedParser throws from hasNext when it has no
   * specification.
   */
  private FixedSpecification specification = null;

  public FixedParserEngine(int parseType) {
    super(parseType);
  }

  public char getDelimiter() {
    return delimiter;
  }

  public void setDelimiter(char delimiter) {
    this.delimiter = delimiter;
  }

  public boolean isQuoteContained() {
    return quoteContained;
  }

  public void setQuoteContained(boolean quoteContained) {
    this.quoteContained = quoteContained;
  }

  public boolean isTrimFields() {
    return trimFields;
  }

  @Override
  public void setTrimFields(boolean trimFields) {
    this.trimFields = trimFields;
  }

  public void setSpecification(FixedSpecification specification) {
    this.specification = specification;
  }

  @Override
  public void parse(InputStream input) {
    FixedParser parser = new FixedParser(input, this.trimFields);
    parser.setSpecification(specification);
    // Stays 1 for every row, so each row reaches assertRow with the same parent id.
    int parentId = 1;
    boolean pastOpen = false;
    FixedRow workingRow = null;
    FixedTable workingTable = null;
    while (parser.hasNext()) {
      FixedParser.Event event = parser.next();
      int eventType = event.getEventType();
      switch (eventType) {
        // Other parse types still drain the events but keep nothing from them.
        case FixedParser.FIELD_EVENT:
          if (parseType == 1 || parseType == 3 || parseType == 4) {
            if (workingRow == null) workingRow = new FixedRow();
            workingRow.put(event.getFieldName(), event.getValue());
          }
          break;
        case FixedParser.NEWLINE_EVENT:
          if (parseType == 1 || parseType == 3 || parseType == 4)
            processRow(workingRow, parentId);
          // Cleared for every parse type so the next line always starts a fresh row.
          workingRow = null;
          break;
        case FixedParser.ENDDATA_EVENT:
          if (parseType == 1 || parseType == 3 || parseType == 4)
            processRow(workingRow, parentId);
          break;
      }
    }
    if (parseType == 3 || parseType == 4) {
      try {
        closeTables();
      } catch (SQLException e) {
        System.err.println(e.getMessage());
        e.printStackTrace();
        throw new RuntimeException(e);
      }
    }
  }

  private void processRow(FixedRow workingRow, int parentId) {
    // A line with no field that fits, or the end of data after a finished line, has no row.
    if (workingRow == null)
      return;
    FixedTable workingTable = null;
    FixedSpecification.Record record = null;
    String tableName = null;
    if (specification != null) {
      record = specification.getRecordType(workingRow);
      // E.g. specification ORDERS and record HDR give table ORDERS_HDR, and rows that match no
      // keyed record land in ORDERS_DEFAULT.
      tableName = specification.getName() + "_" + record.getRecordName();
    } else
      tableName = "FIXED_TABLE";
    if (this.tables.containsKey(tableName)) {
      workingTable = (FixedTable) this.tables.get(tableName);
    } else {
      // First row of this record type: create the table and its columns.
      workingTable = new FixedTable(tableName, true);
      if (record != null) {
        for (String ss : record.getFields().keySet()) {
          FixedSpecification.Field fld = record.getField(ss);
          // Columns come from the record's field definitions rather than from the row's keys, each
          // with length 2000.
          FixedColumn col = new FixedColumn(fld.getFieldName(), true, fld.getFieldType(), 2000);
          workingTable.addColumn(col);
        }
      } else {
        for (String ss : workingRow.keySet()) {
          FixedColumn col = new FixedColumn("COL_" + ss, true, 0, 2000);
          workingTable.addColumn(col);
        }
      }
      this.tables.put(tableName, workingTable);
    }
    if (workingRow != null) {
      // Both ids are added after the table exists, matching the two columns every FixedTable
      // constructor adds.
      workingRow.put("RI_LOAD_NUM", this.getLoadUUID());
      workingRow.put("RI_RECORD_ID", workingTable.bumpRecordId());
      if (parseType != 4)
        workingTable.addRow(workingRow);

      // Prints every key and value of the row, the two ids included, to standard output.
      for (String ss : workingRow.keySet()) {
        System.out.println(ss + " : [" + workingRow.get(ss) + "]");
      }

      if (parseType == 3 || parseType == 4) {
        try {
          assertRow(workingTable, workingRow, parentId);
        } catch (SQLException e) {
          System.err.println(e.getMessage());
          e.printStackTrace();
          throw new RuntimeException(e);
        }
      }
    }
  }

}
