/*
 * Describes a fixed-width layout: named record types, each holding fields placed by start offset
 * and length, plus a DEFAULT record created in the constructor. A record type is chosen by
 * comparing one key field, the one whose number equals the record's valueField, against the
 * record's value, either on a raw line or on an already parsed FixedRow. Records must be added
 * with addRecord before addField can place fields in them, and names are matched upper-cased
 * throughout.
 */
package com.fenvenex.utilities.parser.fixed.impl;

import com.fenvenex.utilities.StringUtil;
import com.fenvenex.utilities.parser.fixed.FixedRow;

import java.util.LinkedHashMap;

public class FixedSpecification {

  private String name;
  private LinkedHashMap<String, Record> records = new LinkedHashMap<String, Record>();

  public FixedSpecification(String name) {
    // The name prefixes the table names in FixedParserEngine, and setName upper-cases it the same
    // way.
    this.name = name.toUpperCase();
    // DEFAULT catches every line or row no other record matches, and both lookups skip it, so its
    // valueField and value are never consulted.
    Record defRecord = new Record("DEFAULT", 1, null);
    records.put(defRecord.recordName, defRecord);
  }

  public String getName() {
    return this.name;
  }

  public void setName(String name) {
    this.name = name.toUpperCase();
  }

  public void addRecord(String name, int valueField, String value) {
    // Blank names and names already present, compared upper-cased, are ignored, so the first
    // definition of a record wins.
    if (StringUtil.isValid(name) && !records.containsKey(name.toUpperCase())) {
      Record newRec = new Record(name.toUpperCase(), valueField, value);
      records.put(newRec.recordName.toUpperCase(), newRec);
    }
  }

  public Record getRecordType(String row) {
    Record defaultR = records.get("DEFAULT");
    // Records are tried in the order they were added, and the first match wins. A record with a
    // value matches when the key text equals that value, ignoring case. A record without a value
    // matches any line long enough to hold its key field. E.g. HDR with valueField 1 and value H,
    // where field 1 has start 0 and length 1, matches the line H001.
    for (String rrN : records.keySet()) {
      if (rrN.equalsIgnoreCase("DEFAULT"))
        continue;
      Record rr = records.get(rrN);
      Field ff = rr.getField(rr.getValueField());
      // A record whose key field runs past the end of the line is skipped.
      if (ff != null && row.length() >= ff.getStart() + ff.getLength()) {
        String rowValue = row.substring(ff.getStart(), ff.getStart()+ff.getLength());
        if (StringUtil.isValid(rr.getValue()) && rr.getValue().equalsIgnoreCase(rowValue)) {
          return rr;
        } else if (!StringUtil.isValid(rr.getValue())) {
          return rr;
        }
      }
    }
    return defaultR;
  }

  public Record getRecordType(FixedRow row) {
    Record defaultR = records.get("DEFAULT");
    for (String rrN : records.keySet()) {
      if (rrN.equalsIgnoreCase("DEFAULT"))
        continue;
      Record rr = records.get(rrN);
      Field ff = rr.getField(rr.getValueField());
      // Unlike the line version, a record without a value matches here as soon as its key field is
      // defined, even when the row lacks that field.
      if (ff != null) {
        // The key is looked up by upper-cased field name (the row's key), then by field number as text.
        String rowValue = (String) row.get(ff.fieldName.toUpperCase());
        if (rowValue == null)
          rowValue = (String) row.get(Integer.toString(ff.fieldNumber));
        // A key missing from the row leaves rowValue null, which equalsIgnoreCase treats as no
        // match.
        if (StringUtil.isValid(rr.getValue()) && rr.getValue().equalsIgnoreCase(rowValue)) {
          return rr;
        } else if (!StringUtil.isValid(rr.getValue())) {
          return rr;
        }
      }
    }
    return defaultR;
  }

  public void addField(String name, String record, int fieldNum, int type, int start, int length) {
    Record rec = null;
    // A blank record name targets DEFAULT; any other name must already exist through addRecord,
    // because the lookup result is used without a check.
    if (StringUtil.isValid(record)) {
      rec = records.get(record.toUpperCase());
    } else {
      rec = records.get("DEFAULT");
    }
    rec.addField(name, fieldNum, type, start, length);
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

    public LinkedHashMap<String, Field> getFields() {
      return fields;
    }

    public Field getField(String name) {
      return fields.get(name.toUpperCase());
    }

    /**
     * Linear scan returning the first field with that number, or null when no field has it.
     */
    public Field getField(int fieldNum) {
      for (String ffn : fields.keySet()) {
        Field ff = fields.get(ffn);
        if (ff.getFieldNumber() == fieldNum)
          return ff;
      }
      return null;
    }

    public Field addField(String name, int fieldNum, int type, int start, int length) {
      Field newField = null;
      // Redefining a name, in any case, updates the existing field in place and keeps both its
      // first spelling in fieldName and its position in iteration order.
      if (fields.containsKey(name.toUpperCase())) {
        newField = fields.get(name.toUpperCase());
        newField.setFieldNumber(fieldNum);
        newField.setFieldType(type);
        newField.setStart(start);
        newField.setLength(length);
        fields.put(newField.fieldName.toUpperCase(), newField);
      } else {
        newField = new Field(name, fieldNum, type, start, length);
        fields.put(newField.fieldName.toUpperCase(), newField);
      }
      return newField;
    }

    public String getRecordName() {
      return recordName;
    }

    public int getValueField() {
      return valueField;
    }

    public String getValue() {
      return value;
    }
  }

  public class Field {
    private int fieldNumber;
    private String fieldName;
    private int fieldType;
    /**
     * Zero-based character offset into the line, used with substring by the parser and by
     * getRecordType.
     */
    private int start;
    private int length;

    public Field(String fieldName) {
      this.fieldName = fieldName;
    }

    public Field(String fieldName, int fieldNumber, int fieldType, int start, int length) {
      this.fieldName = fieldName;
      this.fieldNumber = fieldNumber;
      this.fieldType = fieldType;
      this.start = start;
      this.length = length;
    }

    public int getFieldNumber() {
      return fieldNumber;
    }

    public void setFieldNumber(int fieldNumber) {
      this.fieldNumber = fieldNumber;
    }

    public String getFieldName() {
      return fieldName;
    }

    public void setFieldName(String fieldName) {
      this.fieldName = fieldName;
    }

    public int getFieldType() {
      return fieldType;
    }

    public void setFieldType(int fieldType) {
      this.fieldType = fieldType;
    }

    public int getStart() {
      return start;
    }

    public void setStart(int start) {
      this.start = start;
    }

    public int getLength() {
      return length;
    }

    public void setLength(int length) {
      this.length = length;
    }

  }
}
