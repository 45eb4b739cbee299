package com.seldetra.fusion;

import java.sql.SQLException;
import java.util.List;

/**
 * The rows of one result, read forward once: what a {@link FusionBackend} query hands back, and
 * what the {@link CatalogCache} keeps.
 */
public interface RowCursor extends AutoCloseable {

    /** The column names, in order. */
    List<String> columns() throws SQLException;

    /** Moves onto the next row; false once there are no more. */
    boolean next() throws SQLException;

    /** The value at a 1-based column position in the current row; null when it is null or absent. */
    String value(int column) throws SQLException;

    /** The value of the column of that name, in any letter case, in the current row, or null. */
    String value(String column) throws SQLException;

    /** The number of the current row, counting from 1; 0 before the first. */
    long rowNumber();

    /**
     * Declared again so that close() throws only SQLException, not AccountDirectory's broader
     * Exception from AutoCloseable; try-with-resources callers then handle just SQLException.
     */
    @Override
    void close() throws SQLException;
}
