/*
 * Base for parsers that load parsed rows into database tables over a JDBC connection. A subclass
 * implements parse(InputStream), builds absTable and absRow objects, feeds each row through
 * assertRow, and finishes with closeTables. For each table name, assertRow can truncate the table
 * once or delete the rows of one load number once. The first time a given insert SQL is seen, it
 * creates or extends the table and prepares a statement cached under that SQL. Each row is added
 * to that statement's batch. closeTables executes and closes every cached batch and commits, so
 * setConnection must be called before any row is asserted.
 */
package com.fenvenex.utilities.parser.table;

import com.fenvenex.utilities.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;

public abstract class absParserEngine {
    protected int parseType = 0;

    protected LinkedHashMap<String, absTable> tables = new LinkedHashMap<>();
    protected Connection connection = null;
    private String curPst = null;
    /**
     * Snapshot of the last table validateTable checked; its columns tell which columns are already
     * known to exist in the database.
     */
    private absTable lastTable = null;
    private PreparedStatement lastpstmnt = null;
    /**
     * Statement picked by assertRow for the current row; addRow binds into it, so addRow must only
     * run after assertRow has set it.
     */
    private PreparedStatement pstmnt = null;
    /**
     * Column count of the last validated table; a table with more columns than this triggers
     * another create or alter attempt.
     */
    private int numCols = 0;

    private String schema = null;
    private String prefix = null;
    private String loadUUID = null;
    private boolean trimFields = false;
    private boolean truncate = false;
    private boolean replace = false;
    /**
     * Table names already truncated or cleared by this engine; they are never emptied, so each
     * table is truncated or cleared once per engine, not once per row.
     */
    private ArrayList<String> truncatedList = new ArrayList<>();
    private ArrayList<String> replacedList = new ArrayList<>();

    /**
     * Insert SQL text mapped to its batched statement; keying by SQL means a table whose column
     * list grows gets a new statement.
     */
    private LinkedHashMap<String, PreparedStatement> pstmntList = new LinkedHashMap<>();

    public absParserEngine(int parseType) {
        this.parseType = parseType;
    }

    public void setConnection(Connection connection) {
        this.connection = connection;
    }


    public void parse(String input) {
        // Converts the text with the platform default charset, then hands it to the subclass's
        // stream parser.
        parse(new ByteArrayInputStream(input.getBytes()));
    }

    public abstract void parse(InputStream input);

    public LinkedHashMap<String, absTable> getTables() {
        return tables;
    }

    public void setLoadUUID(String loadUUID) {
        this.loadUUID = loadUUID;
    }

    public String getLoadUUID() {
        return loadUUID;
    }


    /**
     * Truncation and replacement run before the first insert is batched for the table; replacement
     * deletes only by the RI_LOAD_NUM of the first row seen for that table.
     */
    protected void assertRow(absTable table, absRow row, long parentId) throws SQLException {
        if(truncate && !truncatedList.contains(table.getTableName())) {
            truncateTable(table);
            truncatedList.add(table.getTableName());
        }
        if(replace && !replacedList.contains(table.getTableName())) {
            removeUUIDRows(table, (String) row.get("RI_LOAD_NUM"));
            replacedList.add(table.getTableName());
        }
        // One prepared statement is kept per distinct insert statement
        String checkPst = table.preparedInsert(0, schema, prefix);
        PreparedStatement savedPstmnt = pstmntList.get(checkPst);
        if(savedPstmnt == null) {
            // Need to validate that this table exists and has all of the fields needed.
            // Create any columns listed for the table that don't exist.
            validateTable(table);
            // Validation runs before preparing, so the table and its columns exist when the driver
            // prepares the insert.
            savedPstmnt= connection.prepareStatement(checkPst);
            pstmntList.put(checkPst, savedPstmnt);
        }
        pstmnt = savedPstmnt;
        addRow(table, row, parentId);
    }

    protected void closeTables() throws SQLException {
        Set<String> keys = pstmntList.keySet();
        Iterator<String> kitr = keys.iterator();
        while(kitr.hasNext()) {
            String pp = kitr.next();
            PreparedStatement ppst = pstmntList.get(pp);
            System.out.println(pp);
            // Rows reach the database only here; until now they sit in the batches filled by
            // addRow.
            ppst.executeBatch();
            ppst.close();
        }
        // The closed statements are dropped, so a later parse on this engine prepares its own.
        pstmntList.clear();
        // One commit covers the work of all the batches just executed.
        connection.commit();
    }

    /**
     * Deletes rows whose RI_LOAD_NUM equals UUID; SQL errors are swallowed, so a table that does
     * not exist yet does not stop the load.
     */
    private void removeUUIDRows(absTable table, String UUID) {
        String deleter = table.getDelete(0, schema, prefix);
        PreparedStatement pstmnt = null;
        try {
            pstmnt = connection.prepareStatement(deleter);
            pstmnt.setString(1, UUID);
            pstmnt.execute();
        } catch (SQLException e) {
            // do nothing
        } finally {
            try {
                if(pstmnt != null)
                    pstmnt.close();
            } catch (SQLException e) {}
        }
    }
    /**
     * Empties the table with the SQL from getTruncate; a failure, such as the table not existing
     * yet, is ignored and the load goes on.
     */
    private void truncateTable(absTable table) {
        Statement stmnt = null;
        try {
            stmnt = connection.createStatement();
            stmnt.execute(table.getTruncate(0, schema, prefix));
        } catch (SQLException e) {
            // do nothing
        } finally {
            try {
                stmnt.close();
            } catch (SQLException e) {}
        }
    }

    /**
     * Binds one parameter per column in the table's column order, the same order preparedInsert
     * used for its placeholders, then adds the row to the batch. For example, columns PC_ID, NAME
     * and COUNT bind parentId as parameter 1, the NAME string as 2, and COUNT as 3.
     */
    private void addRow(absTable table, absRow row, long parentId) throws SQLException {
        int xx = 1;
        for(absColumn ac : table.getColumns().values()) {
            // Columns whose names start with PC_ take the parent row id rather than a value from
            // the row.
            if(ac.getName().startsWith("PC_")) {
                pstmnt.setLong(xx++, parentId);
            } else {
                Object value = row.get(ac.getName());
                if(ac.getDataType() == 0) {
                    pstmnt.setString(xx++, (String) value);
                } else if(ac.getDataType() == 1 || ac.getDataType() == 3) {
                    // A missing numeric value is bound as an empty string, not as SQL NULL.
                    if(value == null) {
                        pstmnt.setString(xx++, "");
                    } else if(value instanceof String) {
                        pstmnt.setString(xx++, (String) value);
                    } else if(value instanceof Long) {
                        pstmnt.setLong(xx++, (Long) value);
                    } else {
                        // Any value that is neither String nor Long is cast to Integer here.
                        pstmnt.setInt(xx++, (Integer) value);
                    }
                } else if(ac.getDataType() == 2) {
                    if(value == null) {
                        pstmnt.setString(xx++, "");
                    } else if(value instanceof String) {
                        pstmnt.setString(xx++, (String) value);
                    } else if(value instanceof Long) {
                        pstmnt.setLong(xx++, (Long) value);
                    } else {
                        pstmnt.setInt(xx++, (Integer) value);
                    }
                } else if(ac.getDataType() == 4) {
                    // Date values are bound as text; the insert SQL wraps this placeholder in
                    // to_date with the column's format.
                    pstmnt.setString(xx++, (String) value);
                }
            }
        }
        pstmnt.addBatch();
    }

    /**
     * Returns true if an alter table was run.
     */
    private boolean validateTable(absTable table) {
        // Switching to another table name resets the count and the snapshot, so the next table
        // always gets a create attempt and, if it already exists, an ALTER for each of its columns.
        if(lastTable != null && !table.getTableName().equalsIgnoreCase(lastTable.getTableName())) {
            numCols = 0;
            lastTable.clearColumns();
        } else if(lastTable == null) {
            // On the first call the snapshot starts with no columns, so every column counts as
            // missing if the create fails.
            lastTable = table.duplicate();
            lastTable.clearColumns();
        }
        boolean isChanged = false;
        // A table is only checked when it has more columns than last validated; a newly seen table
        // has numCols 0, so it gets a create attempt if it has any columns.
        if(table.getColumns().size() > numCols) {
            Statement stmnt = null;
            try {
                stmnt = connection.createStatement();
                String createString = table.createStatement(0, schema, prefix);
                // The create doubles as an existence test: if it succeeds, the table is new and
                // already has every column.
                stmnt.execute(createString);
                numCols = table.getColumns().size();
            } catch(SQLException e) {
                // Table could not be created; add any columns missing since the last check.
                Iterator<String> tItr = table.getColumns().keySet().iterator();
                while(tItr.hasNext()) {
                    String tcn = tItr.next();
                    // A column absent from the snapshot is added with ALTER; failures are logged
                    // and skipped, so columns that already exist do not stop the load.
                    if(lastTable != null && lastTable.getColumn(tcn) == null) {
                        // Applies the same schema and prefix rule as the insert: for example,
                        // schema APP, prefix ri and table ORDERS give APP.RIORDERS.
                        String tableName = ((StringUtil.isValid(schema)) ? (schema + ".") : "") + ((StringUtil.isValid(prefix)) ? prefix.toUpperCase(Locale.ROOT) : "") + table.getTableName();
                        String alter = table.getColumns().get(tcn).getAlter(tableName, 0);
                        try {
                            stmnt.execute(alter);
                            isChanged = true;
                        } catch (SQLException ex) {
                            System.err.println("Failed to add column to table");
                            System.out.println(alter);
                            System.err.println(ex.getMessage());
                        }
                    }
                }
            } finally {
                try {
                    stmnt.close();
                } catch (Exception e) {}
                // The count and snapshot are refreshed whether the create succeeded or columns
                // were altered, so later rows of the same table with no new columns skip this
                // block.
                numCols = table.getColumns().size();
                lastTable = table.duplicate();
            }
        }
        return isChanged;
    }

    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public void setTrimFields(boolean trimFields) {
        this.trimFields = trimFields;
    }

    /**
     * Read in assertRow; set it before parsing so it applies from the first row.
     */
    public void setTruncate(boolean truncate) {
        this.truncate = truncate;
    }

    /**
     * When set, the first row seen for each table must carry RI_LOAD_NUM, whose value chooses the
     * rows deleted.
     */
    public void setReplace(boolean replace) {
        this.replace = replace;
    }
}
