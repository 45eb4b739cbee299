/*
 * Turns a JSON stream into flat tables held in the inherited tables map, reading events from one
 * shared javax.json streaming parser. parse(InputStream) opens the parser and passes the first
 * array or object to parseTable, which reads to the end of the stream into a table named "top".
 * Arrays go to processArray, and objects under keys inside array elements go to processObject;
 * these fill child tables named from their key, and their rows carry RI_PARENT_ID. parseType
 * chooses the output: 1, 3 and 4 build rows, 1 and 3 keep them, and 3 and 4 pass them to assertRow
 * and close the tables at the end.
 */
package com.fenvenex.utilities.parser.json;

import com.fenvenex.utilities.StringUtil;
import com.fenvenex.utilities.parser.table.absParserEngine;

import java.io.InputStream;
import java.sql.SQLException;

import javax.json.Json;
import javax.json.stream.JsonParser;

public class JsonParserEngine extends absParserEngine {
    /**
     * The one parser that every helper advances in turn. It is set by parse(InputStream) and must
     * be set before any helper runs. Each helper leaves it just past the events that helper
     * consumed, so the caller carries on from there.
     */
    private JsonParser parser = null;

    public JsonParserEngine(int parseType) {
        super(parseType);
    }

    /**
     * Replaces the parser with one over the given stream and then reads it. The tables found are
     * left in the tables map; nothing is returned.
     */
    @Override
    public void parse(InputStream input) {
        parser = Json.createParser(input);
        parse();
    }

    /**
     * Skips events until the first array or object start. Since parseTable only returns once the
     * parser has no more events, the loop ends right after that first hand-off.
     */
    private void parse() {
        boolean pastOpen = false;
        while (parser.hasNext()) {
            JsonParser.Event event = parser.next();
            switch (event) {
                case START_ARRAY:
                    // The opening bracket is already consumed, so parseTable starts inside the
                    // array and treats each element as a row. Putting the returned table again
                    // replaces the entry that parseTable already made under the same name with the
                    // same object.
                    JsonTable tta = parseTable(1);
                    if (tta != null) {
                        this.tables.put(tta.getTableName(), tta);
                    }
                    continue;
                case START_OBJECT:
                    // As for an array, except that parseTable starts inside the object, so its
                    // keys become the columns of one row.
                    JsonTable tto = parseTable(1);
                    if (tto != null) {
                        this.tables.put(tto.getTableName(), tto);
                    }
                    continue;
                default:
            }
        }
        // For parse types 3 and 4 rows were sent out during parsing, so the tables are closed once
        // the stream is done; a failure is printed and rethrown unchecked.
        if (this.parseType == 3 || this.parseType == 4) {
            try {
                closeTables();
            } catch (SQLException e) {
                System.err.println(e.getMessage());
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        }
    }

    // Booleans are stored as "0"/"1", null as an empty string.
    private String resolveValue(JsonParser.Event event) {
        switch (event) {
            case VALUE_FALSE:
                return "0";
            case VALUE_TRUE:
                return "1";
            case VALUE_NULL:
                return "";
            case VALUE_STRING:
            case VALUE_NUMBER:
                // For numbers this is the text as it appears in the input, so 1.50 is stored as
                // "1.50", not as a parsed value.
                return parser.getString();
            default:
                return "";
        }
    }

    // Looks up the column for the value, creating it with a type derived from the event if missing.
    private JsonColumn resolveColumn(JsonParser.Event event, JsonTable jsTable, String columnName) {
        // An existing column is returned as it is, whatever the event. A key first seen with a
        // number keeps type code 1 even if later values are strings; only the first event for a
        // name chooses its type and length. Returns null when the table is null, or when the event
        // carries no value.
        switch (event) {
            case VALUE_FALSE:
                if (jsTable != null) {
                    JsonColumn colf = (JsonColumn)jsTable.getColumn(columnName);
                    if (colf == null) {
                        // Both boolean events create a column with type code 2 and no length (-1).
                        colf = new JsonColumn(columnName, false, 2, -1);
                        jsTable.addColumn(colf);
                    }
                    return colf;
                }
                return null;
            case VALUE_TRUE:
                if (jsTable != null) {
                    JsonColumn colt = (JsonColumn)jsTable.getColumn(columnName);
                    if (colt == null) {
                        colt = new JsonColumn(columnName, false, 2, -1);
                        jsTable.addColumn(colt);
                    }
                    return colt;
                }
                return null;
            case VALUE_NULL:
                if (jsTable != null) {
                    JsonColumn coln = (JsonColumn)jsTable.getColumn(columnName);
                    if (coln == null) {
                        coln = new JsonColumn(columnName, false, 0, 2000);
                        jsTable.addColumn(coln);
                    }
                    return coln;
                }
                return null;
            case VALUE_STRING:
                if (jsTable != null) {
                    JsonColumn cols = (JsonColumn)jsTable.getColumn(columnName);
                    if (cols == null) {
                        // The length is the first string's length, with 2000 as the minimum. A
                        // 40-character string gives 2000 and a 2500-character string gives 2500; a
                        // longer string seen later does not change an existing column here.
                        cols = new JsonColumn(columnName, false, 0, (this.parser.getString().length() < 2000) ? 2000 : this.parser.getString().length());
                        jsTable.addColumn(cols);
                    }
                    return cols;
                }
                return null;
            case VALUE_NUMBER:
                if (jsTable != null) {
                    JsonColumn cold = (JsonColumn)jsTable.getColumn(columnName);
                    if (cold == null) {
                        cold = new JsonColumn(columnName, false, 1, -1);
                        jsTable.addColumn(cold);
                    }
                    return cold;
                }
                return null;
        }
        return null;
    }

    /**
     * Reads from just inside the first array or object to the end of the stream, filling one table
     * named "top". A top-level object becomes one row, a top-level array of objects gives one row
     * per element, and a top-level array of plain values gives one row per value. Arrays under a
     * key are handed to processArray. Keyed objects are flattened into the current row. The method
     * has no return inside the loop, so it only returns once the parser runs out of events.
     */
    private JsonTable parseTable(long parentId) {
        // The name is always "top". parseTable is called from parse for both arrays and objects,
        // so either root ends up in the same map entry.
        JsonTable inTable = new JsonTable("top", false);
        this.tables.put(inTable.getTableName(), inTable);
        String curKey = null;
        // Counts this table's rows from 1. It is also passed to processArray as the parent number
        // for any array met while this row is current.
        int recordId = 1;
        JsonRow workingRow = null;
        boolean objectEnded = false;
        // How many keyed objects deep the events are inside the current row.
        int depth = 0;
        while (this.parser.hasNext()) {
            JsonParser.Event event = this.parser.next();
            switch (event) {
                // An array under key k goes to a table named just k, not prefixed with "top". An
                // existing table of that name is reused, so the same key in later records adds
                // rows to one table. curKey is not cleared after the array returns; the next
                // KEY_NAME or END_OBJECT replaces it.
                case START_ARRAY:
                    JsonTable arrayTable = null;
                    if (this.tables.containsKey(curKey)) {
                        arrayTable = (JsonTable)this.tables.get(curKey);
                    } else {
                        arrayTable = new JsonTable(curKey, false);
                        this.tables.put(arrayTable.getTableName(), arrayTable);
                    }
                    processArray(arrayTable, recordId);
                    continue;
                case START_OBJECT:
                    // Each new object starts a new row; recordId is only advanced at END_OBJECT. A
                    // keyed object's values go into the row of the object holding it.
                    if (curKey != null) {
                        curKey = null;
                        depth++;
                        continue;
                    }
                    // Ends any row still open before the object's values start. In a top-level
                    // array of objects, the previous element's row was ended at its END_OBJECT, so
                    // workingRow is null here and endRow does nothing with it.
                    endRow(inTable, workingRow, parentId);
                    workingRow = null;
                    continue;
                case VALUE_FALSE:
                case VALUE_TRUE:
                case VALUE_NULL:
                case VALUE_STRING:
                case VALUE_NUMBER:
                    // A value with no key before it, an element of a top-level array, arrives here
                    // with a null key and goes to a column named after the table.
                    JsonColumn col = resolveColumn(event, inTable, (curKey != null) ? curKey : inTable.getTableName());
                    // Outside types 1, 3 and 4, the column is still registered above but no row is
                    // built, so only the shape of the table is collected.
                    if (this.parseType == 1 || this.parseType == 3 || this.parseType == 4) {
                        if (workingRow == null) {
                            workingRow = new JsonRow();
                            // The row is added to the table as soon as its first value arrives,
                            // and later values fill it in place; type 4 keeps no rows.
                            workingRow.put("RI_RECORD_ID", Integer.valueOf(recordId));
                            if (this.parseType != 4)
                                inTable.addRow(workingRow);
                        }
                        workingRow.put(col.getName(), resolveValue(event));
                    }
                    // Each such element is a row of its own, with the next record number.
                    if (curKey == null) {
                        endRow(inTable, workingRow, parentId);
                        workingRow = null;
                        recordId++;
                    }
                    curKey = null;
                    continue;
                case END_OBJECT:
                    curKey = null;
                    // Closing a keyed object only steps back out, because its values stayed in the
                    // enclosing row. {"a":{"b":1}} gives one row with a column b and no column a,
                    // and an outer key b would share that column.
                    if (depth > 0) {
                        depth--;
                        continue;
                    }
                    // Trace for [{"a":1},{"a":2}]: the first START_OBJECT ends a null row, a
                    // creates column a with type code 1 and row 1 holding "1", and this END_OBJECT
                    // ends row 1 and moves recordId to 2. The second element then fills row 2 the
                    // same way.
                    endRow(inTable, workingRow, parentId);
                    workingRow = null;
                    recordId++;
                    continue;
                case KEY_NAME:
                    curKey = this.parser.getString();
                    continue;
            }
        }
        // Reached only when the parser has no more events.
        return inTable;
    }

    /**
     * Reads one array whose START_ARRAY the caller consumed into inTable, and returns at its
     * END_ARRAY. Each object element becomes one row whose keys are columns. Each plain value
     * becomes a row in a column named after the table. Every row gets RI_PARENT_ID set to
     * parentId, the record number of the caller's row. Arrays and objects under keys inside an
     * element go to tables named inTable's name, an underscore, then the key.
     */
    private void processArray(JsonTable inTable, long parentId) {
        String curKey = null;
        // Starts at 1 on each call. When a later array reuses the same table, RI_RECORD_ID values
        // repeat there, and RI_PARENT_ID carries the number of the row that held each array.
        int recordId = 1;
        JsonRow workingRow = null;
        boolean inObject = false;
        while (this.parser.hasNext()) {
            JsonParser.Event event = this.parser.next();
            switch (event) {
                case START_ARRAY:
                    JsonTable arrayTable = null;
                    // For example, key tags inside an element of table items gives the table
                    // items_tags, reused if it already exists.
                    if (this.tables.containsKey(inTable.getTableName() + "_" + curKey)) {
                        arrayTable = (JsonTable)this.tables.get(inTable.getTableName() + "_" + curKey);
                    } else {
                        arrayTable = new JsonTable(inTable.getTableName() + "_" + curKey, false);
                        this.tables.put(arrayTable.getTableName(), arrayTable);
                    }
                    // The nested array's rows take this element's record number as their parent.
                    processArray(arrayTable, recordId);
                    continue;
                case START_OBJECT:
                    // A nested object inside an array element goes to its own child table.
                    if (inObject) {
                        JsonTable objTab = null;
                        if (this.tables.containsKey(inTable.getTableName() + "_" + curKey)) {
                            objTab = (JsonTable)this.tables.get(inTable.getTableName() + "_" + curKey);
                        } else {
                            objTab = new JsonTable(inTable.getTableName() + "_" + curKey, false);
                            this.tables.put(objTab.getTableName(), objTab);
                        }
                        // processObject reads the rest of the nested object as one row of the
                        // child table, with this element's record number as parent.
                        processObject(objTab, recordId);
                    } else {
                        // The first object inside the array is an element. Its keys become columns
                        // of this table, until END_OBJECT resets the flag for the next element.
                        inObject = true;
                    }
                    curKey = null;
                    continue;
                case VALUE_FALSE:
                case VALUE_TRUE:
                case VALUE_NULL:
                case VALUE_STRING:
                case VALUE_NUMBER:
                    // A plain value of the array goes to a column named after the table.
                    JsonColumn col = resolveColumn(event, inTable, inObject ? curKey : inTable.getTableName());
                    if (this.parseType == 1 || this.parseType == 3 || this.parseType == 4) {
                        if (workingRow == null) {
                            workingRow = new JsonRow();
                            workingRow.put("RI_RECORD_ID", Integer.valueOf(recordId));
                            // RI_PARENT_ID is registered on the table whenever a row starts, and
                            // it holds the record number passed in by the caller.
                            inTable.addColumn(new JsonColumn("RI_PARENT_ID", false, 1, -1));
                            workingRow.put("RI_PARENT_ID", Long.valueOf(parentId));
                            if (this.parseType != 4)
                                inTable.addRow(workingRow);
                        }
                        // Example: "items":[{"x":"a"},{"x":"b"}] read while top row 2 is current
                        // gives items rows (RI_RECORD_ID 1, RI_PARENT_ID 2, x "a") and (2, 2,
                        // "b"). "items":[7,8] gives rows 1 and 2 with the values "7" and "8" in a
                        // column named items.
                        workingRow.put(col.getName(), resolveValue(event));
                    }
                    // Each plain value is a row of its own, with the next record number.
                    if (!inObject) {
                        endRow(inTable, workingRow, parentId);
                        workingRow = null;
                        recordId++;
                    }
                    curKey = null;
                    continue;
                case END_ARRAY:
                    // Returns once this array's closing bracket is read, so the caller resumes
                    // with the next event after the array.
                    return;
                case END_OBJECT:
                    inObject = false;
                    curKey = null;
                    // Closing an element ends its row and moves on to the next record number.
                    endRow(inTable, workingRow, parentId);
                    workingRow = null;
                    recordId++;
                    continue;
                case KEY_NAME:
                    curKey = this.parser.getString();
            }
        }
    }

    /**
     * Reads one object whose START_OBJECT the caller consumed into a single row of inTable, with
     * RI_PARENT_ID set to parentId. It returns at the object's END_OBJECT after ending that row.
     * Nested arrays and objects under keys go to tables named inTable's name, an underscore, then
     * the key, with this method's recordId as their parent number.
     */
    private void processObject(JsonTable inTable, long parentId) {
        String curKey = null;
        int recordId = 1;
        JsonRow workingRow = null;
        // The caller has already read this object's START_OBJECT.
        boolean inObject = true;
        while (this.parser.hasNext()) {
            JsonParser.Event event = this.parser.next();
            switch (event) {
                case START_ARRAY:
                    JsonTable arrayTable = null;
                    if (this.tables.containsKey(inTable.getTableName() + "_" + curKey)) {
                        arrayTable = (JsonTable)this.tables.get(inTable.getTableName() + "_" + curKey);
                    } else {
                        arrayTable = new JsonTable(inTable.getTableName() + "_" + curKey, false);
                        this.tables.put(arrayTable.getTableName(), arrayTable);
                    }
                    // The array's rows point back to this object's row through the record number
                    // passed here.
                    processArray(arrayTable, recordId);
                    continue;
                case START_OBJECT:
                    if (inObject) {
                        JsonTable objTab = null;
                        if (this.tables.containsKey(inTable.getTableName() + "_" + curKey)) {
                            objTab = (JsonTable)this.tables.get(inTable.getTableName() + "_" + curKey);
                        } else {
                            objTab = new JsonTable(inTable.getTableName() + "_" + curKey, false);
                            this.tables.put(objTab.getTableName(), objTab);
                        }
                        processObject(objTab, recordId);
                    } else {
                        inObject = true;
                        // Dropping workingRow here means values after a new object go into a
                        // fresh row.
                        endRow(inTable, workingRow, parentId);
                        workingRow = null;
                    }
                    curKey = null;
                    continue;
                case VALUE_FALSE:
                case VALUE_TRUE:
                case VALUE_NULL:
                case VALUE_STRING:
                case VALUE_NUMBER:
                    // Inside an object every value follows a key, so curKey names the column.
                    JsonColumn col = resolveColumn(event, inTable, curKey);
                    if (this.parseType == 1 || this.parseType == 3 || this.parseType == 4) {
                        if (workingRow == null) {
                            workingRow = new JsonRow();
                            workingRow.put("RI_RECORD_ID", Integer.valueOf(recordId));
                            inTable.addColumn(new JsonColumn("RI_PARENT_ID", false, 1, -1));
                            workingRow.put("RI_PARENT_ID", Long.valueOf(parentId));
                            if (this.parseType != 4)
                                inTable.addRow(workingRow);
                        }
                        // All values of the object go into the same row, which is created on the
                        // first value.
                        workingRow.put(col.getName(), resolveValue(event));
                    }
                    curKey = null;
                    continue;
                case END_ARRAY:
                    return;
                case END_OBJECT:
                    inObject = false;
                    curKey = null;
                    // Ends the row and returns at the object's closing brace. The caller then
                    // continues after the object.
                    endRow(inTable, workingRow, parentId);
                    workingRow = null;
                    return;
                case KEY_NAME:
                    curKey = this.parser.getString();
            }
        }
    }

    /**
     * For parse types 3 and 4 a finished row gets the load number and is sent to the database; a
     * failure is printed and rethrown unchecked.
     */
    private void endRow(JsonTable table, JsonRow row, long parentId) {
        // A null row is skipped. That happens when an object held no plain values, or when the
        // parse type builds no rows. For type 1 nothing is done, so rows kept in tables on that
        // path get no RI_LOAD_NUM here.
        if (row != null && (this.parseType == 3 || this.parseType == 4)) {
            row.put("RI_LOAD_NUM", getLoadUUID());
            try {
                assertRow(table, row, parentId);
            } catch (SQLException e) {
                System.err.println(e.getMessage());
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Reads one object into a row of inTable and returns the table at the object's END_OBJECT.
     * Nested objects recurse, and the table they fill depends on whether inTable is null and
     * whether a key comes before the object. Unlike the path through endRow, RI_RECORD_ID here
     * comes from the table's bumpRecordId rather than a local counter. RI_PARENT_ID is added only
     * when parentId is above zero.
     */
    private JsonTable parseObjectRow(JsonTable inTable, long parentId) {
        String curKey = null;
        int recordId = 1;
        JsonRow workingRow = null;
        boolean objectEnded = false;
        while (this.parser.hasNext()) {
            JsonParser.Event event = this.parser.next();
            switch (event) {
                case START_OBJECT:
                    // With no table yet, a keyed object names its table after the key, reusing an
                    // existing table of that name. inTable then refers to that table for the rest
                    // of this call.
                    if (inTable == null && curKey != null) {
                        JsonTable tta;
                        if (this.tables.containsKey(curKey)) {
                            tta = (JsonTable)this.tables.get(curKey);
                        } else {
                            tta = new JsonTable(curKey, false);
                        }
                        inTable = tta;
                        this.tables.put(inTable.getTableName(), inTable);
                        inTable = parseObjectRow(inTable, recordId);
                        this.tables.put(inTable.getTableName(), inTable);
                        continue;
                    }
                    // An unkeyed object inside a table goes to the table registered under the same
                    // name, or to a new one if none is registered. Its parent number is inTable's
                    // last record number.
                    if (inTable != null && curKey == null) {
                        curKey = inTable.getTableName();
                        JsonTable tta;
                        if (this.tables.containsKey(curKey)) {
                            tta = (JsonTable)this.tables.get(curKey);
                        } else {
                            tta = new JsonTable(curKey, false);
                        }
                        this.tables.put(inTable.getTableName(), inTable);
                        tta = parseObjectRow(tta, (int) inTable.getLastRecordNum());
                        this.tables.put(tta.getTableName(), tta);
                        continue;
                    }
                    // A keyed object whose key differs from the table name goes to the child table
                    // named table name, underscore, key; for example, key addr under orders gives
                    // orders_addr. When the key equals the table name, ignoring case, no child
                    // table starts and this same loop reads the nested events.
                    if (inTable != null && !curKey.equalsIgnoreCase(inTable.getTableName())) {
                        JsonTable tta;
                        if (this.tables.containsKey(inTable.getTableName() + "_" + curKey)) {
                            tta = (JsonTable)this.tables.get(inTable.getTableName() + "_" + curKey);
                        } else {
                            tta = new JsonTable(inTable.getTableName() + "_" + curKey, false);
                        }
                        this.tables.put(inTable.getTableName(), inTable);
                        tta = parseObjectRow(tta, (int) inTable.getLastRecordNum());
                        this.tables.put(tta.getTableName(), tta);
                    }
                    continue;
                case VALUE_FALSE:
                case VALUE_TRUE:
                case VALUE_NULL:
                case VALUE_STRING:
                case VALUE_NUMBER:
                    JsonColumn col = resolveColumn(event, inTable, curKey);
                	if("bankaccountid".equalsIgnoreCase(curKey)) {
                		System.out.println("jdoe");
                	}
                    if (col == null)
                        System.out.println(((curKey == null) ? "cur null" : curKey) + " " + ((inTable == null) ? "null intable" : inTable.getTableName()));
                    if (this.parseType == 1 || this.parseType == 3 || this.parseType == 4) {
                        if (workingRow == null)
                            workingRow = new JsonRow();
                        workingRow.put(col.getName(), Integer.valueOf(0));
                    }
                    curKey = null;
                    continue;
                case END_OBJECT:
                    // The three types differ only in what happens to the finished row. Type 1
                    // keeps it, type 3 passes it to assertRow and keeps it, and type 4 passes it
                    // to assertRow without keeping it.
                    if (workingRow != null && this.parseType == 1) {
                        workingRow.put("RI_LOAD_NUM", getLoadUUID());
                        workingRow.put("RI_RECORD_ID", Integer.valueOf((int) inTable.bumpRecordId()));
                        if (parentId > 0L) {
                            inTable.addColumn(new JsonColumn("RI_PARENT_ID", false, 1, -1));
                            workingRow.put("RI_PARENT_ID", Long.valueOf(parentId));
                        }
                        inTable.addRow(workingRow);
                    } else if (workingRow != null && this.parseType == 3) {
                        workingRow.put("RI_LOAD_NUM", getLoadUUID());
                        workingRow.put("RI_RECORD_ID", Integer.valueOf((int) inTable.bumpRecordId()));
                        if (parentId > 0L) {
                            inTable.addColumn(new JsonColumn("RI_PARENT_ID", false, 1, -1));
                            workingRow.put("RI_PARENT_ID", Long.valueOf(parentId));
                        }
                        // Here an SQLException is printed and parsing goes on, whereas endRow
                        // rethrows it unchecked.
                        try {
                            assertRow(inTable, workingRow, parentId);
                        } catch (SQLException e) {
                            System.err.println(e.getMessage());
                            e.printStackTrace();
                        }
                        inTable.addRow(workingRow);
                    } else if (workingRow != null && this.parseType == 4) {
                        // Rows are asserted directly and not kept in memory.
                        workingRow.put("RI_LOAD_NUM", getLoadUUID());
                        workingRow.put("RI_RECORD_ID", Integer.valueOf((int) inTable.bumpRecordId()));
                        if (parentId > 0L) {
                            inTable.addColumn(new JsonColumn("RI_PARENT_ID", false, 1, -1));
                            workingRow.put("RI_PARENT_ID", Long.valueOf(parentId));
                        }
                        try {
                            assertRow(inTable, workingRow, parentId);
                        } catch (SQLException e) {
                            System.err.println(e.getMessage());
                            e.printStackTrace();
                        }
                    }
                    workingRow = null;
                    objectEnded = true;
                    // Returns at the first END_OBJECT this loop reads. Objects handled by the
                    // recursive calls consumed their own closing events.
                    return inTable;
                case KEY_NAME:
                    curKey = this.parser.getString();
                    continue;
            }
        }
        return inTable;
    }

    /**
     * Reads an object whose first key names a table and whose later keys name that table's
     * columns. The first key is used only when inTable is null; an existing table of that name is
     * reused. At most one row is built, and it is finished at the END_OBJECT that ends the call.
     * Arrays and objects under keys are handed to parseObjectRow. Returns null if the stream ends
     * before the object or array closes.
     */
    private JsonTable parseNamedTable(JsonTable inTable, int parentId) {
        JsonTable tta, tto, workingTable = inTable;
        JsonColumn colf, colt, coln, cols, cold;
        JsonRow workingRow = null;
        String curMeta = "";
        String firstTable = null;
        int recordId = 1;
        while (this.parser.hasNext()) {
            JsonParser.Event event = this.parser.next();
            switch (event) {
                case START_ARRAY:
                    // An array under a key becomes a table named by the key and is read with
                    // parseObjectRow. It gets a column named PC_ plus the working table's
                    // getSafeTableName(0), unless the working table is the one named by this
                    // call's first key.
                    if (StringUtil.isValid(curMeta)) {
                        tta = new JsonTable(curMeta, false);
                        if (!StringUtil.isValid(firstTable) || !firstTable.equalsIgnoreCase(workingTable.getTableName())) {
                            JsonColumn jc = new JsonColumn("PC_" + workingTable.getSafeTableName(0), false, 1, -1);
                            tta.addColumn(jc);
                        }
                        tto = parseObjectRow(tta, recordId);
                        curMeta = null;
                        continue;
                    }
                    // An array with no key before it is read into the working table itself, which
                    // is then registered under its name.
                    tta = parseObjectRow(workingTable, recordId);
                    if (tta != null)
                        this.tables.put(tta.getTableName(), tta);
                    curMeta = null;
                    continue;
                case START_OBJECT:
                    if (workingRow != null) {
                        System.out.println("r");
                        tta = new JsonTable(curMeta, false);
                        tto = parseObjectRow(tta, (int) workingTable.getLastRecordNum());
                        if (tto != null) {
                            this.tables.put(tto.getTableName(), tto);
                            continue;
                        }
                        continue;
                    }
                    tto = parseObjectRow(workingTable, recordId);
                    if (tto != null) {
                        this.tables.put(tto.getTableName(), tto);
                        continue;
                    }
                    continue;
                case VALUE_FALSE:
                    // Each value event finds or creates a column named by the last key, using the
                    // same type codes and lengths as resolveColumn. The row stores false as 0,
                    // true as 1, null as an empty string, and strings and numbers as their text.
                    colf = (JsonColumn)workingTable.getColumn(curMeta);
                    if (colf == null) {
                        colf = new JsonColumn(curMeta, false, 2, -1);
                        workingTable.addColumn(colf);
                    }
                    if (this.parseType == 1 || this.parseType == 3 || this.parseType == 4) {
                        if (workingRow == null)
                            workingRow = new JsonRow();
                        workingRow.put(colf.getName(), Integer.valueOf(0));
                        continue;
                    }
                    continue;
                case VALUE_TRUE:
                    colt = (JsonColumn)workingTable.getColumn(curMeta);
                    if (colt == null) {
                        colt = new JsonColumn(curMeta, false, 2, -1);
                        workingTable.addColumn(colt);
                    }
                    if (this.parseType == 1 || this.parseType == 3 || this.parseType == 4) {
                        if (workingRow == null)
                            workingRow = new JsonRow();
                        workingRow.put(colt.getName(), Integer.valueOf(1));
                        continue;
                    }
                    continue;
                case VALUE_NULL:
                    coln = (JsonColumn)workingTable.getColumn(curMeta);
                    if (coln == null) {
                        coln = new JsonColumn(curMeta, false, 0, 2000);
                        workingTable.addColumn(coln);
                    }
                    if (this.parseType == 1 || this.parseType == 3 || this.parseType == 4) {
                        if (workingRow == null)
                            workingRow = new JsonRow();
                        workingRow.put(coln.getName(), "");
                        continue;
                    }
                    continue;
                case VALUE_STRING:
                    cols = (JsonColumn)workingTable.getColumn(curMeta);
                    if (cols == null) {
                        // For example, a first value of 40 characters gives a column of length
                        // 2000, and one of 2500 characters gives 2500.
                        cols = new JsonColumn(curMeta, false, 0, (this.parser.getString().length() < 2000) ? 2000 : this.parser.getString().length());
                        workingTable.addColumn(cols);
                    }
                    if (this.parseType == 1 || this.parseType == 3 || this.parseType == 4) {
                        if (workingRow == null)
                            workingRow = new JsonRow();
                        workingRow.put(cols.getName(), this.parser.getString());
                        continue;
                    }
                    continue;
                case VALUE_NUMBER:
                    cold = (JsonColumn)workingTable.getColumn(curMeta);
                    if (cold == null) {
                        cold = new JsonColumn(curMeta, false, 1, -1);
                        workingTable.addColumn(cold);
                    }
                    if (this.parseType == 1 || this.parseType == 3 || this.parseType == 4) {
                        if (workingRow == null)
                            workingRow = new JsonRow();
                        workingRow.put(cold.getName(), this.parser.getString());
                        continue;
                    }
                    continue;
                // An END_ARRAY seen here ends the call without finishing a row.
                case END_ARRAY:
                    curMeta = null;
                    return workingTable;
                case END_OBJECT:
                    // The row gets the load number and a record number from the working table's
                    // bumpRecordId. It is kept in the table unless the type is 4, and is passed to
                    // assertRow for types 3 and 4. An SQLException is printed, not rethrown.
                    if (this.parseType == 1 || this.parseType == 3 || this.parseType == 4)
                        if (workingRow != null) {
                            workingRow.put("RI_LOAD_NUM", getLoadUUID());
                            workingRow.put("RI_RECORD_ID", Integer.valueOf((int) workingTable.bumpRecordId()));
                            if (this.parseType != 4)
                                workingTable.addRow(workingRow);
                            if (this.parseType == 3 || this.parseType == 4)
                                try {
                                    assertRow(workingTable, workingRow, parentId);
                                } catch (SQLException e) {
                                    System.err.println(e.getMessage());
                                    e.printStackTrace();
                                }
                        }
                    workingRow = null;
                    return workingTable;
                case KEY_NAME:
                    // The first key names the table; later keys name its columns.
                    if (workingTable == null) {
                        String tableName = this.parser.getString();
                        firstTable = tableName;
                        if (this.tables.containsKey(tableName)) {
                            workingTable = (JsonTable)this.tables.get(tableName);
                            continue;
                        }
                        workingTable = new JsonTable(tableName, false);
                        continue;
                    }
                    curMeta = this.parser.getString();
                    continue;
            }
        }
        // Reached only when the parser runs out of events before a closing event.
        return null;
    }
}
