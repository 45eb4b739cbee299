package com.seldetra.jdbc;

import com.seldetra.dialect.NamedBinds;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * A statement with {@code ?} parameters. BI Publisher takes the statement as text, so each
 * parameter is written into it as a literal when the statement runs.
 */
public class FdbcPreparedStatement extends FdbcStatement implements PreparedStatement {

    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final String sql;
    /** Where each {@code ?} outside quotes and comments sits in {@link #sql}. */
    private final List<Integer> marks;
    /** The literal each parameter is set to; null while unset. */
    private final String[] values;

    FdbcPreparedStatement(FdbcConnection connection, String sql) {
        super(connection);
        this.sql = sql == null ? "" : sql;
        this.marks = marks(this.sql);
        this.values = new String[marks.size()];
    }

    /** The positions of the {@code ?} marks that are parameters, not text in quotes or comments. */
    static List<Integer> marks(String sql) {
        List<Integer> at = new ArrayList<>();
        int i = 0;
        while (i < sql.length()) {
            int skipped = NamedBinds.skip(sql, i);
            if (skipped > i) {
                i = skipped;
            } else {
                if (sql.charAt(i) == '?') {
                    at.add(i);
                }
                i++;
            }
        }
        return at;
    }

    /** The statement with every parameter written in. */
    private String filled() throws SQLException {
        StringBuilder out = new StringBuilder(sql.length() + 16 * values.length);
        int from = 0;
        for (int p = 0; p < values.length; p++) {
            if (values[p] == null) {
                throw new SQLException("Parameter " + (p + 1) + " has no value. Set every ? before running the statement.",
                        "07001");
            }
            out.append(sql, from, marks.get(p)).append(values[p]);
            from = marks.get(p) + 1;
        }
        return out.append(sql.substring(from)).toString();
    }

    private void set(int index, String literal) throws SQLException {
        requireOpen();
        // Refuses an index outside 1..count with 07009, as the parameter metadata does.
        getParameterMetaData().getParameterMode(index);
        values[index - 1] = literal;
    }

    // ------------------------------------------------------------------ running

    @Override
    public ResultSet executeQuery() throws SQLException {
        return executeQuery(filled());
    }

    @Override
    public boolean execute() throws SQLException {
        executeQuery();
        return true;
    }

    @Override
    public int executeUpdate() throws SQLException {
        throw Unsupported.readOnly("executeUpdate()");
    }

    @Override
    public long executeLargeUpdate() throws SQLException {
        throw Unsupported.readOnly("executeLargeUpdate()");
    }

    @Override
    public void addBatch() throws SQLException {
        throw Unsupported.readOnly("batches");
    }

    @Override
    public void clearParameters() throws SQLException {
        requireOpen();
        java.util.Arrays.fill(values, null);
    }

    @Override
    public ResultSetMetaData getMetaData() {
        // Not known until the statement has run.
        return null;
    }

    @Override
    public ParameterMetaData getParameterMetaData() {
        return new FdbcParameterMetaData(values.length);
    }

    // ------------------------------------------------------------------ values

    @Override
    public void setNull(int index, int sqlType) throws SQLException {
        set(index, "NULL");
    }

    @Override
    public void setNull(int index, int sqlType, String typeName) throws SQLException {
        set(index, "NULL");
    }

    @Override
    public void setString(int index, String x) throws SQLException {
        set(index, x == null ? "NULL" : NamedBinds.quote(x));
    }

    @Override
    public void setNString(int index, String x) throws SQLException {
        setString(index, x);
    }

    @Override
    public void setBoolean(int index, boolean x) throws SQLException {
        set(index, x ? "1" : "0");
    }

    @Override
    public void setByte(int index, byte x) throws SQLException {
        set(index, String.valueOf(x));
    }

    @Override
    public void setShort(int index, short x) throws SQLException {
        set(index, String.valueOf(x));
    }

    @Override
    public void setInt(int index, int x) throws SQLException {
        set(index, String.valueOf(x));
    }

    @Override
    public void setLong(int index, long x) throws SQLException {
        set(index, String.valueOf(x));
    }

    @Override
    public void setFloat(int index, float x) throws SQLException {
        setBigDecimal(index, new BigDecimal(Float.toString(x)));
    }

    @Override
    public void setDouble(int index, double x) throws SQLException {
        setBigDecimal(index, BigDecimal.valueOf(x));
    }

    @Override
    public void setBigDecimal(int index, BigDecimal x) throws SQLException {
        set(index, x == null ? "NULL" : x.toPlainString());
    }

    @Override
    public void setDate(int index, Date x) throws SQLException {
        set(index, x == null ? "NULL" : NamedBinds.literal(NamedBinds.Kind.DATE, x.toLocalDate().toString()));
    }

    @Override
    public void setDate(int index, Date x, Calendar cal) throws SQLException {
        setDate(index, x);
    }

    @Override
    public void setTimestamp(int index, Timestamp x) throws SQLException {
        set(index, x == null ? "NULL"
                : NamedBinds.literal(NamedBinds.Kind.DATE, DATE_TIME.format(x.toLocalDateTime())));
    }

    @Override
    public void setTimestamp(int index, Timestamp x, Calendar cal) throws SQLException {
        setTimestamp(index, x);
    }

    @Override
    public void setObject(int index, Object x) throws SQLException {
        if (x == null) {
            setNull(index, java.sql.Types.NULL);
        } else if (x instanceof String s) {
            setString(index, s);
        } else if (x instanceof BigDecimal d) {
            setBigDecimal(index, d);
        } else if (x instanceof Double || x instanceof Float) {
            setBigDecimal(index, new BigDecimal(x.toString()));
        } else if (x instanceof Number n) {
            set(index, String.valueOf(n.longValue()));
        } else if (x instanceof Boolean b) {
            setBoolean(index, b);
        } else if (x instanceof Timestamp t) {
            setTimestamp(index, t);
        } else if (x instanceof Date d) {
            setDate(index, d);
        } else if (x instanceof LocalDate d) {
            setDate(index, Date.valueOf(d));
        } else if (x instanceof LocalDateTime t) {
            setTimestamp(index, Timestamp.valueOf(t));
        } else {
            throw Unsupported.of("parameters of type " + x.getClass().getName());
        }
    }

    @Override
    public void setObject(int index, Object x, int targetSqlType) throws SQLException {
        setObject(index, x);
    }

    @Override
    public void setObject(int index, Object x, int targetSqlType, int scaleOrLength) throws SQLException {
        setObject(index, x);
    }

    // ------------------------------------------------------------------ not offered

    @Override
    public void setTime(int index, Time x) throws SQLException {
        throw Unsupported.of("TIME parameters");
    }

    @Override
    public void setTime(int index, Time x, Calendar cal) throws SQLException {
        throw Unsupported.of("TIME parameters");
    }

    @Override
    public void setBytes(int index, byte[] x) throws SQLException {
        throw Unsupported.of("binary parameters");
    }

    @Override
    public void setAsciiStream(int index, InputStream x, int length) throws SQLException {
        throw Unsupported.of("stream parameters");
    }

    @Override
    @Deprecated
    public void setUnicodeStream(int index, InputStream x, int length) throws SQLException {
        throw Unsupported.of("stream parameters");
    }

    @Override
    public void setBinaryStream(int index, InputStream x, int length) throws SQLException {
        throw Unsupported.of("stream parameters");
    }

    @Override
    public void setCharacterStream(int index, Reader reader, int length) throws SQLException {
        throw Unsupported.of("stream parameters");
    }

    @Override
    public void setAsciiStream(int index, InputStream x, long length) throws SQLException {
        throw Unsupported.of("stream parameters");
    }

    @Override
    public void setBinaryStream(int index, InputStream x, long length) throws SQLException {
        throw Unsupported.of("stream parameters");
    }

    @Override
    public void setCharacterStream(int index, Reader reader, long length) throws SQLException {
        throw Unsupported.of("stream parameters");
    }

    @Override
    public void setAsciiStream(int index, InputStream x) throws SQLException {
        throw Unsupported.of("stream parameters");
    }

    @Override
    public void setBinaryStream(int index, InputStream x) throws SQLException {
        throw Unsupported.of("stream parameters");
    }

    @Override
    public void setCharacterStream(int index, Reader reader) throws SQLException {
        throw Unsupported.of("stream parameters");
    }

    @Override
    public void setNCharacterStream(int index, Reader value, long length) throws SQLException {
        throw Unsupported.of("stream parameters");
    }

    @Override
    public void setNCharacterStream(int index, Reader value) throws SQLException {
        throw Unsupported.of("stream parameters");
    }

    @Override
    public void setRef(int index, Ref x) throws SQLException {
        throw Unsupported.of("REF parameters");
    }

    @Override
    public void setBlob(int index, Blob x) throws SQLException {
        throw Unsupported.of("BLOB parameters");
    }

    @Override
    public void setBlob(int index, InputStream inputStream, long length) throws SQLException {
        throw Unsupported.of("BLOB parameters");
    }

    @Override
    public void setBlob(int index, InputStream inputStream) throws SQLException {
        throw Unsupported.of("BLOB parameters");
    }

    @Override
    public void setClob(int index, Clob x) throws SQLException {
        throw Unsupported.of("CLOB parameters");
    }

    @Override
    public void setClob(int index, Reader reader, long length) throws SQLException {
        throw Unsupported.of("CLOB parameters");
    }

    @Override
    public void setClob(int index, Reader reader) throws SQLException {
        throw Unsupported.of("CLOB parameters");
    }

    @Override
    public void setNClob(int index, NClob value) throws SQLException {
        throw Unsupported.of("NCLOB parameters");
    }

    @Override
    public void setNClob(int index, Reader reader, long length) throws SQLException {
        throw Unsupported.of("NCLOB parameters");
    }

    @Override
    public void setNClob(int index, Reader reader) throws SQLException {
        throw Unsupported.of("NCLOB parameters");
    }

    @Override
    public void setArray(int index, Array x) throws SQLException {
        throw Unsupported.of("ARRAY parameters");
    }

    @Override
    public void setURL(int index, URL x) throws SQLException {
        throw Unsupported.of("URL parameters");
    }

    @Override
    public void setRowId(int index, RowId x) throws SQLException {
        throw Unsupported.of("ROWID parameters");
    }

    @Override
    public void setSQLXML(int index, SQLXML xmlObject) throws SQLException {
        throw Unsupported.of("SQLXML parameters");
    }
}
