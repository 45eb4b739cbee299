/*
 * Holds one table's name, its ordered columns and its pending rows. It renders them as SQL text
 * (CREATE, INSERT with placeholders, TRUNCATE, DELETE by load number), as an XML ROWSET temp file,
 * or as a fixed-width text listing. Every generator walks the columns in insertion order, so the
 * INSERT placeholders, the CREATE column list and the parameters a caller binds line up by
 * position. In CREATE and INSERT, names pass through the reserved-word checker for the database
 * type, an optional schema and upper-cased prefix go before the table name, and the prefix is also
 * put after PC_ in column names.
 */
package com.fenvenex.utilities.parser.table;

import com.fenvenex.utilities.FileUtils;
import com.fenvenex.utilities.StringUtil;
import com.lorrevex.cloudjdbc.coreutil.FileUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;

// TABLE - absTable.java
// This class is used to hold the schema for a single table, and used to generate
// said table in the database
// getTableName() - Returns the table name, uppercased if case insensitive
//
// addColumn(absColumn newCol) - adds a column to the columns LinkedHashMap
// containsColumn(String colName) - returns true if the column named by colName is in the columns LinkedHashMap
// getColumn(String colName) - returns the column, or null if not found
//
// toString() - should print out the entire schema, one line per column
// createStatement() - return the sql for creating the schema in the database
// preparedInsert() - return the sql for creating a prepared statement with parameters for entering one row
//    in table of the database
//
// rows - a list of rows to be inserted into the table.
// addRow(absRow row) - adds the row to the rows list
// clearRows() - clears all rows from the row list.
//
// constructors.
//    absTable(boolean isCaseInsensitive) - empty table. must supply name
//    absTable(String tableName, boolean isCaseInsensitive) - empty, named table
//    absTable(String tableName, boolean isCaseInsensitive, ArrayList<absColumn> columns) - named table with pre supplied columns

public abstract class absTable {
    private String tableName;
    /**
     * Next id that bumpRecordId hands out; starts at 1.
     */
    private long lastRecordNum = 1L;
    /**
     * Keyed by column name; insertion order drives every SQL statement and output layout.
     */
    private LinkedHashMap<String, absColumn> columns;
    private ArrayList<absRow> rows;
    private boolean isCaseInsensitive = false;


    //======================================================================
    // constructors
    public absTable(boolean isCaseInsensitive) {
        columns = new LinkedHashMap<>();
        rows = new ArrayList<absRow>();
        this.isCaseInsensitive = isCaseInsensitive;
    }

    public absTable(String tableName, boolean isCaseInsensitive) {
        this(isCaseInsensitive);
        // Upper-cased with Locale.ROOT when case-insensitive, so orders becomes ORDERS whatever
        // the default locale; setTableName stores a name unchanged.
        this.tableName = (this.isCaseInsensitive && tableName != null) ? tableName.toUpperCase(Locale.ROOT) : tableName;
        this.isCaseInsensitive = isCaseInsensitive;
    }

    public absTable(String tableName, boolean isCaseInsensitive, ArrayList<absColumn> columns) {
        // A later column with the same name replaces the earlier one but keeps the earlier key's
        // position.
        this(tableName, isCaseInsensitive);
        Iterator<absColumn> itr = columns.iterator();
        while(itr.hasNext()) {
            absColumn ac = itr.next();
            this.columns.put(ac.getName(), ac);
        }
    }

    //======================================================================
    public void setLastRecordNum(long last) {
        this.lastRecordNum = last;
    }
    public long getLastRecordNum() {
        return lastRecordNum;
    }
    public long bumpRecordId() {
        // Post-increment: returns the current id and then advances, so a fresh table gives 1, then
        // 2.
        return lastRecordNum ++;
    }

    //======================================================================
    // rows - a list of rows to be inserted into the table.

    public ArrayList<absRow> getRows() {
        // Returns the live list, not a copy.
        return this.rows;
    }

    public void addRow(absRow row) {
        this.rows.add(row);
    }

    public void clearRows() {
        this.rows.clear();
    }

    public void clearColumns() {
        this.columns.clear();
    }

    /**
     * The old list is cleared before being replaced, which also empties it for any caller still
     * holding it; the table's own list given back is kept as it is.
     */
    public void setRows(ArrayList<absRow> newRows) {
        if(newRows != this.rows)
            this.rows.clear();
        this.rows = newRows;
    }

    public void addColumn(absColumn newCol) {
        // Columns without a name are ignored; a repeated name replaces the earlier column at its
        // original position.
        if(newCol.getName() != null)
            this.columns.put(newCol.getName(), newCol);
    }

    public boolean containsColumn(String colname) {
        return this.columns.containsKey(colname);
    }

    public absColumn getColumn(String colname) {
        return this.columns.get(colname);
    }

    public String toString() {
        String answer = tableName;
        Iterator<absColumn> cItr = columns.values().iterator();

        while(cItr.hasNext()) {
            absColumn cc = cItr.next();
            answer += "\n    " + cc.toString();
        }

        return answer;
    }

    public File toXmlFile() throws IOException {
        // Writes the whole ROWSET by repeated appends to a new temp file and returns that file.
        File response = FileUtil.createTempFile("data", "xml");
        FileUtils.writeBytesToFile(response, "<ROWSET>".getBytes(StandardCharsets.UTF_8));

        Iterator<absRow> rItr = this.rows.iterator();

        while(rItr.hasNext()) {
            absRow rr = rItr.next();
            FileUtils.appendBytesToFile(response, "<ROW>".getBytes(StandardCharsets.UTF_8));
            for(String cc : getColumns().keySet()) {
                absColumn col = getColumn(cc);
                // Element names are the raw column names; only the values are escaped.
                FileUtils.appendBytesToFile(response, ("<" + col.getName() + ">").getBytes(StandardCharsets.UTF_8));
                Object obj = rr.get(col.getName());
                // A null value writes nothing between the tags, leaving an empty element.
                if(obj != null) {
                    String vv = "";
                    try {
                        // String values are written as they are, whatever the column type.
                        if(col.getDataType() == 0 || obj instanceof String)
                            vv = (String) obj;
                        else if(col.getDataType() == 1)
                            vv = Long.toString(((Long) obj));
                        else if(col.getDataType() == 2)
                            vv = Integer.toString(((Integer) obj));
                    } catch(ClassCastException e) {
                        // When the cast chosen by the column type fails, the value is tried as
                        // String, then Long, then Integer, ending in a marker text.
                        try { vv = (String) obj; } catch(Exception e2) {
                        try { vv = Long.toString(((Long) obj)); } catch(Exception e3) {
                        try { vv = Integer.toString(((Integer) obj)); } catch(Exception e4) {
                            vv = "<UNKOWN>";
                        }}}
                    }
                    // Escapes & first so the entities added for < and > are not escaped twice; for
                    // example a<b&c becomes a&lt;b&amp;c.
                    vv = vv.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
                    FileUtils.appendBytesToFile(response, vv.getBytes(StandardCharsets.UTF_8));
                }
                FileUtils.appendBytesToFile(response, ("</" + col.getName() + ">").getBytes(StandardCharsets.UTF_8));
            }
            FileUtils.appendBytesToFile(response, "</ROW>".getBytes(StandardCharsets.UTF_8));
        }
        FileUtils.appendBytesToFile(response, "</ROWSET>".getBytes(StandardCharsets.UTF_8));
        return response;
    }

    /**
     * Builds a fixed-width text dump: a header of column names, a dashed line, then one line per
     * row.
     */
    public String printString() {
        String answer = "Table: " + this.getTableName() + "\n";
        String dots = "";
        boolean isFirst = false;

        for (String cc : getColumns().keySet()) {
            absColumn col = getColumn(cc);
            // Width is the column length capped at 20, or 15 when the length is -1; for example
            // length 8 gives 8 and length 35 gives 20.
            int length = (col.getLength() > 20) ? 20 : ((col.getLength() == -1) ? 15 : col.getLength());
            if(col == null || col.getName() == null)
                System.out.println("Rogg");
            answer += ((isFirst) ? "" : " ") + StringUtil.rpad(col.getName(), length, " ");
            dots += ((isFirst) ? "" : " ") + StringUtil.rpad("-", length, "-");
            isFirst = false;
        }

        answer += "\n" + dots;

        Iterator<absRow> rItr = this.rows.iterator();

        while(rItr.hasNext()) {
            absRow rr = rItr.next();
            isFirst = false;
            String values = "";
            for (String cc : getColumns().keySet()) {
                absColumn col = getColumn(cc);
                int length = (col.getLength() > 20) ? 20 : ((col.getLength() == -1) ? 15 : col.getLength());
                // A null row adds an empty line.
                if(rr != null) {
                    Object obj = rr.get(col.getName());
                    String vv = "";
                    if (obj != null) {
                        try {
                            if (col.getDataType() == 0 || obj instanceof String)
                                vv = (String) obj;
                            else if (col.getDataType() == 1)
                                vv = Long.toString(((Long) obj));
                            else if (col.getDataType() == 2)
                                vv = Integer.toString(((Integer) obj));
                        } catch (ClassCastException e) {
                            try {
                                vv = (String) obj;
                            } catch (Exception e2) {
                                try {
                                    vv = Long.toString(((Long) obj));
                                } catch (Exception e3) {
                                    try {
                                        vv = Integer.toString(((Integer) obj));
                                    } catch (Exception e4) {
                                        vv = "<UNKOWN>";
                                    }
                                }
                            }
                        }
                    } else {
                        // Null values print as <null> so they differ from empty strings.
                        vv = "<null>";
                    }
                    // Values at or over the width are cut to it; for example width 5 turns ABCDEFG
                    // into ABCDE before padding.
                    if(vv.length() >= length)
                        vv = vv.substring(0, length);
                    values += ((isFirst) ? "" : " ") + StringUtil.rpad(vv, length, " ");
                    isFirst = false;
                }
            }
            answer += "\n" + values;
        }
        return answer;
    }

    /**
     * Builds INSERT INTO [schema.][PREFIX]name (columns) VALUES (placeholders) with one
     * placeholder per column in column order; assertRow also uses the resulting text as its
     * statement cache key.
     */
    public String preparedInsert(int dbType, String schema, String prefix) {
        absReservedWords rwChecker = absReservedWords.getValidator(dbType);
        String chartype = "VARCHAR";
        String numType = "NUMBER";
        String booltype = "NUMBER";
        String datetype = "DATE";

        chartype = validateDbType(chartype, dbType);
        numType = validateDbType(numType, dbType);
        booltype = validateDbType(booltype, dbType);
        datetype = validateDbType(datetype, dbType);

        String tableName = rwChecker.checkValidTableName(this.tableName);

        String answer = "INSERT INTO " + ((StringUtil.isValid(schema)) ? (schema + ".") : "") + ((StringUtil.isValid(prefix)) ? prefix.toUpperCase(Locale.ROOT) : "") +  tableName;

        answer += "(";
        String post = "\n) VALUES (";

        boolean isFirst = true;
        int count = 0;
        for (String cc : columns.keySet()) {
            absColumn col = columns.get(cc);
            String colName = rwChecker.checkReservedColName(col.getName());
            // PC_ columns get the prefix after PC_; for example prefix ri turns PC_ORDER into
            // PC_RIORDER, as in createStatement.
            if(col.getName().startsWith("PC_") && StringUtil.isValid(prefix)) {
                colName = "PC_" + prefix.toUpperCase(Locale.ROOT) + colName.substring("PC_".length());
            }
            // count starts a new line before every fifth column; it is only advanced in the
            // placeholder line below, so both lists break at the same columns.
            answer += ((count % 5) == 0 ? "\n" : "") + ((isFirst) ? "  " : ", ") + colName;
            if(col.getDataType() == 4) {
                // Date columns pass their text through to_date with the column's format, or
                // DD-MON-YYYY when none is set.
                post += ((count++ % 5) == 0 ? "\n" : "") + ((isFirst) ? "  " : ", ") + "to_date(?, '" + ((!StringUtil.isValid(col.getDateformat())) ? "DD-MON-YYYY')" : (col.getDateformat() + "')") );
            } else {
                post += ((count++ % 5) == 0 ? "\n" : "") + ((isFirst) ? "  " : ", ") + "?";
            }
            isFirst = false;
        }
        answer += post;
        answer += "\n)";

        return answer;
    }

    /**
     * Only database type 0 gets SQL; any other type returns an empty string.
     */
    public String getTruncate(int dbType, String schema, String prefix) {
        String answer = "";
        if(dbType == 0)
            answer = "TRUNCATE TABLE " + ((StringUtil.isValid(schema)) ? (schema + ".") : "") + ((StringUtil.isValid(prefix)) ? prefix.toUpperCase(Locale.ROOT) : "") + this.tableName;
        return answer;
    }

    /**
     * Only database type 0 gets SQL; its single parameter is the load number to delete.
     */
    public String getDelete(int dbType, String schema, String prefix) {
        String answer = "";
        if(dbType == 0)
            answer = "DELETE FROM " + ((StringUtil.isValid(schema)) ? (schema + ".") : "") + ((StringUtil.isValid(prefix)) ? prefix.toUpperCase(Locale.ROOT) : "") + this.tableName + " WHERE RI_LOAD_NUM = ?";
        return answer;
    }

    public String createStatement(int dbType) {
        return createStatement(dbType, null, null);
    }

    /**
     * Type codes map as 0 to text, 1 and 3 to number, 2 to the boolean type and 4 to date; a
     * length of -1 leaves off the size.
     */
    public String createStatement(int dbType, String schema, String prefix) {
        absReservedWords rwChecker = absReservedWords.getValidator(dbType);
        String chartype = "VARCHAR";
        String numType = "NUMBER";
        String booltype = "NUMBER";
        String datetype = "DATE";

        chartype = validateDbType(chartype, dbType);
        numType = validateDbType(numType, dbType);
        booltype = validateDbType(booltype, dbType);
        datetype = validateDbType(datetype, dbType);

        String tableName = rwChecker.checkValidTableName(this.tableName);


        String answer = "CREATE TABLE " + ((StringUtil.isValid(schema)) ? (schema + ".") : "") + ((StringUtil.isValid(prefix)) ? prefix.toUpperCase(Locale.ROOT) : "") + tableName + " (";
        boolean isFirst = true;

        for (String cc : columns.keySet()) {
            absColumn col = columns.get(cc);
            String colName = rwChecker.checkReservedColName(col.getName());
            if(colName.startsWith("PC_") && StringUtil.isValid(prefix)) {
                colName = "PC_" + prefix.toUpperCase(Locale.ROOT) + colName.substring("PC_".length());
            }

            String dataType = "";
            if(col.getDataType() == 0)
                dataType = chartype;
            else if(col.getDataType() == 1 || col.getDataType() == 3)
                dataType = numType;
            else if(col.getDataType() == 2)
                dataType = booltype;
            else if(col.getDataType() == 4)
                dataType = datetype;

            // Column names are padded to 40; for example NAME with code 0 and length 50 on type 0
            // gives the padded NAME, then VARCHAR2(50).
            answer += "\n  " + ((isFirst) ? "  " : ", ") + StringUtil.rpad(colName, 40) + " " + dataType + ((col.getLength() == -1) ? "" : ("(" + col.getLength() + ")"));
            isFirst = false;
        }

        answer += "\n)";

        return answer;
    }

    /**
     * Maps a generic type name to a database's spelling: type 0 turns VARCHAR into VARCHAR2 and
     * type 3 turns NUMBER into INTEGER; anything else is returned unchanged.
     */
    public static String validateDbType(String type, int dbType) {
        switch (dbType) {
            case 0: // oracle
                if("VARCHAR".equalsIgnoreCase(type))
                    return "VARCHAR2";
                break;
            case 3:
                if("NUMBER".equalsIgnoreCase(type))
                    return "INTEGER";
            default:
                break;
        }
        return type;
    }


    //GETTERS AND SETTERS
    //======================================================================

    public abstract absTable duplicate();
    
    public String getTableName() {
        return tableName;
    }

    /**
     * Name after the reserved-word check for the database type, without schema or prefix.
     */
    public String getSafeTableName( int dbType) {
        absReservedWords rwChecker = absReservedWords.getValidator(dbType);
        return rwChecker.checkValidTableName(this.tableName);
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public LinkedHashMap<String, absColumn> getColumns() {
        return columns;
    }

    /**
     * Stores the given map itself, so later changes to the caller's map show in this table.
     */
    public void setColumns(LinkedHashMap<String, absColumn> columns) {
        this.columns = columns;
    }

    public boolean isCaseInsensitive() {
        return isCaseInsensitive;
    }
}
