/*
 * Answers parameter metadata from a single count fixed at construction: every per-parameter method
 * first validates the 1-based index through check, then returns the same fixed answer whichever
 * parameter is asked about.
 */
package com.seldetra.jdbc;

import java.sql.ParameterMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * {@link ParameterMetaData} that describes every parameter as an input {@code VARCHAR} of unknown
 * nullability.
 */
final class FdbcParameterMetaData implements ParameterMetaData {

    /**
     * The number of parameters; valid indexes run from 1 to this value, so a count of zero makes
     * every per-parameter call fail.
     */
    private final int count;

    FdbcParameterMetaData(int count) {
        this.count = count;
    }

    @Override
    public int getParameterCount() {
        return count;
    }

    @Override
    public int isNullable(int param) throws SQLException {
        check(param);
        return parameterNullableUnknown;
    }

    @Override
    public boolean isSigned(int param) throws SQLException {
        check(param);
        return false;
    }

    @Override
    public int getPrecision(int param) throws SQLException {
        check(param);
        return 0;
    }

    @Override
    public int getScale(int param) throws SQLException {
        check(param);
        return 0;
    }

    @Override
    public int getParameterType(int param) throws SQLException {
        check(param);
        return Types.VARCHAR;
    }

    @Override
    public String getParameterTypeName(int param) throws SQLException {
        check(param);
        return "VARCHAR";
    }

    @Override
    public String getParameterClassName(int param) throws SQLException {
        check(param);
        return String.class.getName();
    }

    @Override
    public int getParameterMode(int param) throws SQLException {
        check(param);
        return parameterModeIn;
    }

    /**
     * Parameters are 1-based as in JDBC: with a count of 3, indexes 1 to 3 pass, while 0 or 4
     * throw with SQLState 07009.
     */
    private void check(int param) throws SQLException {
        if (param < 1 || param > count) {
            throw new SQLException("Parameter " + param + " is out of range; this statement has " + count + ".",
                    "07009");
        }
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        // Only types this object already is can be unwrapped; any other class is reported as
        // unsupported rather than delegated.
        throw Unsupported.of("unwrapping parameter metadata as " + iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) {
        return iface.isInstance(this);
    }
}
