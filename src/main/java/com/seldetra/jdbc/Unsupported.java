package com.seldetra.jdbc;

import com.seldetra.core.err.FdbcError;

import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

/**
 * The refusals for JDBC operations this driver does not implement: {@code throw Unsupported.of(..)}.
 */
final class Unsupported {

    private Unsupported() {
    }

    /** An operation not implemented (FDBC-8001). */
    static SQLException of(String what) {
        return refusal(FdbcError.UNSUPPORTED, what);
    }

    /** An operation that would write; the report path only reads (FDBC-8002). */
    static SQLException readOnly(String what) {
        return refusal(FdbcError.UNSUPPORTED_READ_ONLY, what);
    }

    /** An operation that would move back or jump in a result (FDBC-8003). */
    static SQLException forwardOnly(String what) {
        return refusal(FdbcError.UNSUPPORTED_FORWARD_ONLY, what);
    }

    private static SQLException refusal(FdbcError error, String what) {
        // A SQLFeatureNotSupportedException, so a caller can catch a refusal apart from other
        // SQLExceptions. The SQLState and vendor code come from the FdbcError, and the text names
        // the operation.
        return new SQLFeatureNotSupportedException(error.message(what), error.sqlState(), error.number());
    }
}
