package com.seldetra.fusion;

import java.sql.SQLException;

/**
 * A connection's way into one Fusion pod: opened once, then asked for the rows of each query.
 */
public interface FusionBackend {

    /** Makes the session usable, or says with an SQLException why it cannot be. */
    void open() throws SQLException;

    /** The rows of one statement. */
    RowCursor query(String sql) throws SQLException;

    /** Whether the session was opened and not closed since. */
    boolean isOpen();

    /** Ends the session; later use fails. */
    void close();
}
