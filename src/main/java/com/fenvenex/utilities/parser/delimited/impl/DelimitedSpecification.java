/*
 * Describes how delimited lines map to named record types and fields. Records are kept in
 * insertion order, keyed by upper-case name, and start with a DEFAULT record. addRecord and
 * addField build the layout. DelimitedParserEngine then calls getRecordType on each raw row, whose
 * keys are field numbers as strings, and uses the chosen record's fields for column names, types
 * and lengths.
 */
package com.fenvenex.utilities.parser.delimited.impl;

import com.fenvenex.utilities.StringUtil;
import com.fenvenex.utilities.parser.delimited.DelimitedRow;

import java.util.LinkedHashMap;

public class DelimitedSpecification {

	private String name = null;
	private LinkedHashMap<String, Record> records = new LinkedHashMap<String, Record>();

	public DelimitedSpecification(String name) {
		this.name = name.toUpperCase();
		Record defRecord = new Record("DEFAULT", 1, null);
		this.records.put(defRecord.recordName, defRecord);
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name.toUpperCase();
	}

	/**
	 * Blank names and names already present (ignoring case) are skipped, so the first definition
	 * of a record wins. valueField is the number of the field that identifies the record, and
	 * value is the text that field must equal. A value that StringUtil.isValid rejects makes the
	 * record match every row.
	 */
	public void addRecord(String name, int valueField, String value) {
		if (StringUtil.isValid(name) && !this.records.containsKey(name.toUpperCase())) {
			Record newRec = new Record(name.toUpperCase(), valueField, value);
			this.records.put(newRec.recordName.toUpperCase(), newRec);
		}
	}

	/**
	 * Checks the non-default records in insertion order and returns the first match, so a
	 * catch-all record added earlier hides later ones. Each of these records is expected to hold a
	 * field numbered valueField. The row value is looked up by that field's name, then by its
	 * number: with record HDR (valueField 1, value H) and field TYPE numbered 1, the row {"1":"h"}
	 * has no TYPE key, falls back to "1", and "h" matches H.
	 */
	public Record getRecordType(DelimitedRow row) {
		Record defaultR = this.records.get("DEFAULT");
		for (String rrN : this.records.keySet()) {
			if ( !rrN.equalsIgnoreCase("DEFAULT") ) {
				Record rr = this.records.get(rrN);
				
				Field ff = rr.getField(rr.valueField);		
				String rowValue = (String) row.get(ff.fieldName);
				if ( rowValue == null ) {
					rowValue = (String) row.get(Integer.toString(ff.fieldNumber));
				}
				if ( StringUtil.isValid(rr.getValue()) && rr.getValue().equalsIgnoreCase(rowValue)) {
					return rr;
				} else if (!StringUtil.isValid(rr.getValue())) {
					return rr;
				}
			}
		}
		//If not found return the DEFAULT
		return defaultR;
	}

	/**
	 * A blank record name adds the field to DEFAULT. Any other name must already have been added
	 * with addRecord and is looked up in upper case.
	 */
	public void addField(String name, String record, int fieldNum, int type, int maxLen) {
		Record rec = null;
		if (StringUtil.isValid(record)) {
			rec = this.records.get(record.toUpperCase());
		} else {
			rec = this.records.get("DEFAULT");
		}
		rec.addField(name, fieldNum, type, maxLen);
	}

	public class Record {

		private String recordName;
		private int valueField;
		private String value;
		private LinkedHashMap<String, Field> fields = new LinkedHashMap<String, Field>();

		public Record(String recordName, int valueField, String value) {
			this.recordName = recordName;
			this.valueField = valueField;
			this.value = value;
		}

		/**
		 * @return the fields
		 */
		public LinkedHashMap<String, Field> getFields() {
			return fields;
		}

		public Field getField(String name) {
			return fields.get(name.toUpperCase());
		}

		/**
		 * Scans the fields in insertion order and returns the first one with this number, or null
		 * when none has it.
		 */
		public Field getField(int fieldNum) {
			for (String ffn : this.fields.keySet()) {
				Field ff = this.fields.get(ffn);
				if (ff.getFieldNumber() == fieldNum) {
					return ff;
				}
			}
			return null;
		}

		/**
		 * Redefining an existing name (ignoring case) updates its number, type and length in
		 * place, keeping its original spelling and its position in the map. A new field keeps the
		 * given spelling but is keyed in upper case.
		 */
		public Field addField(String name, int fieldNum, int type, int maxLen) {
			Field newField = null;
			if (this.fields.containsKey(name.toUpperCase())) {
				newField = this.fields.get(name.toUpperCase());
				newField.setFieldNumber(fieldNum);
				newField.setFieldType(type);
				newField.setMaxLength(maxLen);
				this.fields.put( newField.fieldName.toUpperCase(), newField );
			} else {
				newField = new Field( name, fieldNum, type, maxLen );
				this.fields.put( newField.fieldName.toUpperCase(), newField );
			}
			return newField;
		}

		/**
		 * @return the recordName
		 */
		public String getRecordName() {
			return recordName;
		}

		/**
		 * @return the valueField
		 */
		public int getValueField() {
			return valueField;
		}

		/**
		 * @return the value
		 */
		public String getValue() {
			return value;
		}

	}

	public class Field {

		private int fieldNumber;
		private String fieldName;
		private int fieldType;
		private int maxLength;

		/**
		 * Number, type and maximum length stay 0 until they are set.
		 */
		public Field(String fieldName) {
			this.fieldName = fieldName;
		}

		public Field(String fieldName, int fieldNumber, int fieldType, int maxLength) {
			this.fieldName = fieldName;
			this.fieldNumber = fieldNumber;
			this.fieldType = fieldType;
			this.maxLength = maxLength;
		}

		/**
		 * @return the fieldNumber
		 */
		public int getFieldNumber() {
			return fieldNumber;
		}

		/**
		 * @param fieldNumber the fieldNumber to set
		 */
		public void setFieldNumber(int fieldNumber) {
			this.fieldNumber = fieldNumber;
		}

		/**
		 * @return the fieldName
		 */
		public String getFieldName() {
			return fieldName;
		}

		/**
		 * @param fieldName the fieldName to set
		 */
		public void setFieldName(String fieldName) {
			this.fieldName = fieldName;
		}

		/**
		 * @return the fieldType
		 */
		public int getFieldType() {
			return fieldType;
		}

		/**
		 * @param fieldType the fieldType to set
		 */
		public void setFieldType(int fieldType) {
			this.fieldType = fieldType;
		}

		/**
		 * @return the maxLength
		 */
		public int getMaxLength() {
			return maxLength;
		}

		/**
		 * @param maxLength the maxLength to set
		 */
		public void setMaxLength(int maxLength) {
			this.maxLength = maxLength;
		}

	}
}
