package com.fenvenex.utilities.parser.delimited;

import com.fenvenex.utilities.parser.delimited.impl.DelimitedParser;
import com.fenvenex.utilities.parser.delimited.impl.DelimitedSpecification;
import com.fenvenex.utilities.parser.table.absParserEngine;

import java.io.InputStream;
import java.sql.SQLException;

public class DelimitedParserEngine extends absParserEngine {	
	
	private char delimiter = ',';
	private boolean quoteContained = false;
	private boolean trimFields = false;
	
	private DelimitedSpecification specification = null;
		
	public DelimitedParserEngine(int parseType) {
		super(parseType);
	}

	/**
	 * @return the delimiter
	 */
	public char getDelimiter() {
		return delimiter;
	}

	/**
	 * @param delimiter the delimiter to set
	 */
	public void setDelimiter(char delimiter) {
		this.delimiter = delimiter;
	}

	/**
	 * @return the quoteContained
	 */
	public boolean isQuoteContained() {
		return quoteContained;
	}

	/**
	 * @param quoteContained the quoteContained to set
	 */
	public void setQuoteContained(boolean quoteContained) {
		this.quoteContained = quoteContained;
	}
	
	/**
	 * @return the trimFields
	 */
	public boolean isTrimFields() {
		return trimFields;
	}

	/**
	 * @param trimFields the trimFields to set
	 */
	public void setTrimFields(boolean trimFields) {
		this.trimFields = trimFields;
	}

	/**
	 * @param specification the specification to set
	 */
	public void setSpecification(DelimitedSpecification specification) {
		this.specification = specification;
	}

	/**
	 * Parse the Data Set.
	 */
	public void parse(InputStream input) {
		DelimitedParser parser = new DelimitedParser(input, delimiter, quoteContained, trimFields);
		parser.setSpecification(specification);
		
		DelimitedParser.Event event = null;
		int eventType = -1;

		// Every row is asserted with parent id 1, since delimited data has no nesting.
		int parentId = 1;
		boolean pastOpen = false;

		DelimitedRow workingRow = null;
		DelimitedTable workingTable = null;

		while (parser.hasNext()) {
			event = parser.next();
			eventType = event.getEventType();

			switch (eventType) {
			case DelimitedParser.STARTDATA_EVENT:
				// Do Nothing
				break;
				
			// When the input does not end with a newline the parser emits its last field before
			// the end event, so this flushes that last line.
			case DelimitedParser.ENDDATA_EVENT:
				// Parse types 1, 3 and 4 collect rows; types 3 and 4 also write them through
				// assertRow.
				if ( (parseType == 1)
			     	 || (parseType == 3) 
			     	 || (parseType == 4)	 ) {
					processRow(workingRow, parentId);
				}
				break;
				
			case DelimitedParser.FIELD_EVENT:
				if ( (parseType == 1)
					 || (parseType == 3) 
					 || (parseType == 4)	 	 ) {	
					if (workingRow == null) {
						workingRow = new DelimitedRow();
					}
				
					workingRow.put(Integer.toString(event.getFieldNum()), event.getValue());
				}
				break;	
				
			case DelimitedParser.NEWLINE_EVENT:
				if ( (parseType == 1)
					 || (parseType == 3) 
					 || (parseType == 4)	 ) {
					processRow(workingRow, parentId);		
				}
				// Cleared after every line, so each row holds only the fields from its own line.
				workingRow = null;
				break;
					
			}
		}
		
		// Tables are closed only for the database-writing types; a failure is printed and
		// rethrown unchecked.
		if ( (parseType == 3) 
				 || (parseType == 4)	 ) {
			try {
				this.closeTables();
			} catch (SQLException e) {
				System.err.println(e.getMessage());
				e.printStackTrace();
				throw new RuntimeException(e);
			}				
		}

	}

	private void processRow(DelimitedRow workingRow, int parentId) {
		// The end of data after a finished line has no row.
		if (workingRow == null) {
			return;
		}
		DelimitedTable workingTable = null;
		DelimitedSpecification.Record record = null;
		String tableName = null;
		if ( specification != null ) {
			record = specification.getRecordType(workingRow);
			// With a specification the table is named after it and the matched record, for example
			// "ORDERS_DEFAULT".
			tableName = specification.getName()+"_"+record.getRecordName();
		} else {
			tableName = "DELIM_TABLE";
		}
		if (tables.containsKey(tableName)) {
			workingTable = (DelimitedTable) tables.get(tableName);
		} else {
			workingTable = new DelimitedTable(tableName, true);
			if ( record != null ) {
				for (String ss : record.getFields().keySet()) {
					DelimitedSpecification.Field fld = record.getField(ss);
					DelimitedColumn col = new DelimitedColumn(fld.getFieldName(), true, fld.getFieldType(), fld.getMaxLength());
					workingTable.addColumn(col);					
				}				
			} else {
				// Without a specification the columns come from the first row seen for the table;
				// a later row with more fields adds no new columns.
				for (String ss : workingRow.keySet()) {
					DelimitedColumn col = new DelimitedColumn("COL_"+ss, true, 0, 2000);
					workingTable.addColumn(col);				
				}
			}
			tables.put(tableName, workingTable);
		}

		if (workingRow != null) {
			if ( record != null ) {
				//If there is a Specification
				DelimitedRow de = new DelimitedRow();
				for (String ss : workingRow.keySet()) {
					try {
						// Field numbers with no matching specification field throw here and are
						// silently dropped from the row.
						DelimitedSpecification.Field ff = record.getField(Integer.parseInt(ss));
						de.put(ff.getFieldName().toUpperCase(), workingRow.get(ss));
					} catch (Exception e) {
						
					}
				}
				workingRow = de;
			} else {
				// Without a specification field n goes to column COL_n.
				DelimitedRow de = new DelimitedRow();
				for (String ss : workingRow.keySet()) {
					de.put("COL_" + ss, workingRow.get(ss));
				}
				workingRow = de;
			}
			
			// Both tracking columns are added after the rename, so their names stay as the table
			// constructor defined them.
			workingRow.put("RI_LOAD_NUM", this.getLoadUUID());
			workingRow.put("RI_RECORD_ID", workingTable.bumpRecordId());
			// Type 4 only streams rows to the database and does not keep them in memory.
			if ( parseType != 4 ) {
				workingTable.addRow(workingRow);
			}
			if ( (parseType == 3) 
					 || (parseType == 4)	 ) {			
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
