package com.lorrevex.cloudjdbc.driver;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * What the connections' prepareCall overloads hand back: a statement without SQL, which has nothing
 * to run. Stored procedures are not supported.
 */
public class TeCallableStatement extends TePreparedStatement implements CallableStatement {

	/**
	 * Passes null for every argument TeConnection gives its prepared statements: metadata, bean,
	 * SQL and configuration. The three no-argument execute methods are overridden below so none of
	 * them runs with that state.
	 */
	public TeCallableStatement() {
		super(null, null, null, null);
	}

	/**
	 * Throws rather than running anything. SQLFeatureNotSupportedException is an SQLException, so
	 * callers catching SQLException also catch this.
	 */
	@Override
	public ResultSet executeQuery() throws SQLException {
		throw new SQLFeatureNotSupportedException("executeQuery");
	}

	@Override
	public int executeUpdate() throws SQLException {
		throw new SQLFeatureNotSupportedException("executeUpdate");
	}

	@Override
	public boolean execute() throws SQLException {
		throw new SQLFeatureNotSupportedException("execute");
	}

	/**
	 * Every CallableStatement method below throws with only the method name as message. Overloads
	 * such as the registerOutParameter(int, ...) forms cannot be told apart from the message
	 * alone.
	 */
	@Override public void registerOutParameter(int parameterIndex, int sqlType) throws SQLException { throw new SQLFeatureNotSupportedException("registerOutParameter"); }
	@Override public void registerOutParameter(int parameterIndex, int sqlType, int scale) throws SQLException { throw new SQLFeatureNotSupportedException("registerOutParameter"); }
	/**
	 * Because every getter throws, a caller never reaches wasNull after a successful read, and
	 * this call fails too.
	 */
	@Override public boolean wasNull() throws SQLException { throw new SQLFeatureNotSupportedException("wasNull"); }
	/**
	 * Index-based getters fail without looking at the index, so an out-of-range index gives the
	 * same exception as a valid one.
	 */
	@Override public String getString(int parameterIndex) throws SQLException { throw new SQLFeatureNotSupportedException("getString"); }
	@Override public boolean getBoolean(int parameterIndex) throws SQLException { throw new SQLFeatureNotSupportedException("getBoolean"); }
	@Override public byte getByte(int parameterIndex) throws SQLException { throw new SQLFeatureNotSupportedException("getByte"); }
	@Override public short getShort(int parameterIndex) throws SQLException { throw new SQLFeatureNotSupportedException("getShort"); }
	@Override public int getInt(int parameterIndex) throws SQLException { throw new SQLFeatureNotSupportedException("getInt"); }
	@Override public long getLong(int parameterIndex) throws SQLException { throw new SQLFeatureNotSupportedException("getLong"); }
	@Override public float getFloat(int parameterIndex) throws SQLException { throw new SQLFeatureNotSupportedException("getFloat"); }
	@Override public double getDouble(int parameterIndex) throws SQLException { throw new SQLFeatureNotSupportedException("getDouble"); }
	/**
	 * The deprecated scale overload fails like the current one, and the scale is never examined.
	 */
	@Override public BigDecimal getBigDecimal(int parameterIndex, int scale) throws SQLException { throw new SQLFeatureNotSupportedException("getBigDecimal"); }
	@Override public byte[] getBytes(int parameterIndex) throws SQLException { throw new SQLFeatureNotSupportedException("getBytes"); }
	@Override public Date getDate(int parameterIndex) throws SQLException { throw new SQLFeatureNotSupportedException("getDate"); }
	@Override public Time getTime(int parameterIndex) throws SQLException { throw new SQLFeatureNotSupportedException("getTime"); }
	@Override public Timestamp getTimestamp(int parameterIndex) throws SQLException { throw new SQLFeatureNotSupportedException("getTimestamp"); }
	@Override public Object getObject(int parameterIndex) throws SQLException { throw new SQLFeatureNotSupportedException("getObject"); }
	@Override public BigDecimal getBigDecimal(int parameterIndex) throws SQLException { throw new SQLFeatureNotSupportedException("getBigDecimal"); }
	/**
	 * The type map is ignored; the call fails whatever it contains, including null.
	 */
	@Override public Object getObject(int parameterIndex, Map<String, Class<?>> map) throws SQLException { throw new SQLFeatureNotSupportedException("getObject"); }
	@Override public Ref getRef(int parameterIndex) throws SQLException { throw new SQLFeatureNotSupportedException("getRef"); }
	@Override public Blob getBlob(int parameterIndex) throws SQLException { throw new SQLFeatureNotSupportedException("getBlob"); }
	@Override public Clob getClob(int parameterIndex) throws SQLException { throw new SQLFeatureNotSupportedException("getClob"); }
	@Override public Array getArray(int parameterIndex) throws SQLException { throw new SQLFeatureNotSupportedException("getArray"); }
	/**
	 * Calendar variants fail before the calendar is used, so a null calendar makes no difference.
	 */
	@Override public Date getDate(int parameterIndex, Calendar cal) throws SQLException { throw new SQLFeatureNotSupportedException("getDate"); }
	@Override public Time getTime(int parameterIndex, Calendar cal) throws SQLException { throw new SQLFeatureNotSupportedException("getTime"); }
	@Override public Timestamp getTimestamp(int parameterIndex, Calendar cal) throws SQLException { throw new SQLFeatureNotSupportedException("getTimestamp"); }
	/**
	 * Registration by type name or by parameter name fails the same way as registration by index.
	 */
	@Override public void registerOutParameter(int parameterIndex, int sqlType, String typeName) throws SQLException { throw new SQLFeatureNotSupportedException("registerOutParameter"); }
	@Override public void registerOutParameter(String parameterName, int sqlType) throws SQLException { throw new SQLFeatureNotSupportedException("registerOutParameter"); }
	@Override public void registerOutParameter(String parameterName, int sqlType, int scale) throws SQLException { throw new SQLFeatureNotSupportedException("registerOutParameter"); }
	@Override public void registerOutParameter(String parameterName, int sqlType, String typeName) throws SQLException { throw new SQLFeatureNotSupportedException("registerOutParameter"); }
	@Override public URL getURL(int parameterIndex) throws SQLException { throw new SQLFeatureNotSupportedException("getURL"); }
	/**
	 * Name-based setters are overridden to fail. The index-based setters are not overridden here,
	 * so they keep TePreparedStatement's behaviour.
	 */
	@Override public void setURL(String parameterName, URL val) throws SQLException { throw new SQLFeatureNotSupportedException("setURL"); }
	@Override public void setNull(String parameterName, int sqlType) throws SQLException { throw new SQLFeatureNotSupportedException("setNull"); }
	@Override public void setBoolean(String parameterName, boolean x) throws SQLException { throw new SQLFeatureNotSupportedException("setBoolean"); }
	@Override public void setByte(String parameterName, byte x) throws SQLException { throw new SQLFeatureNotSupportedException("setByte"); }
	@Override public void setShort(String parameterName, short x) throws SQLException { throw new SQLFeatureNotSupportedException("setShort"); }
	@Override public void setInt(String parameterName, int x) throws SQLException { throw new SQLFeatureNotSupportedException("setInt"); }
	@Override public void setLong(String parameterName, long x) throws SQLException { throw new SQLFeatureNotSupportedException("setLong"); }
	@Override public void setFloat(String parameterName, float x) throws SQLException { throw new SQLFeatureNotSupportedException("setFloat"); }
	@Override public void setDouble(String parameterName, double x) throws SQLException { throw new SQLFeatureNotSupportedException("setDouble"); }
	@Override public void setBigDecimal(String parameterName, BigDecimal x) throws SQLException { throw new SQLFeatureNotSupportedException("setBigDecimal"); }
	@Override public void setString(String parameterName, String x) throws SQLException { throw new SQLFeatureNotSupportedException("setString"); }
	@Override public void setBytes(String parameterName, byte[] x) throws SQLException { throw new SQLFeatureNotSupportedException("setBytes"); }
	@Override public void setDate(String parameterName, Date x) throws SQLException { throw new SQLFeatureNotSupportedException("setDate"); }
	@Override public void setTime(String parameterName, Time x) throws SQLException { throw new SQLFeatureNotSupportedException("setTime"); }
	@Override public void setTimestamp(String parameterName, Timestamp x) throws SQLException { throw new SQLFeatureNotSupportedException("setTimestamp"); }
	/**
	 * Stream and reader arguments are neither read nor closed, so the caller keeps ownership of
	 * everything passed here.
	 */
	@Override public void setAsciiStream(String parameterName, InputStream x, int length) throws SQLException { throw new SQLFeatureNotSupportedException("setAsciiStream"); }
	@Override public void setBinaryStream(String parameterName, InputStream x, int length) throws SQLException { throw new SQLFeatureNotSupportedException("setBinaryStream"); }
	@Override public void setObject(String parameterName, Object x, int targetSqlType, int scale) throws SQLException { throw new SQLFeatureNotSupportedException("setObject"); }
	@Override public void setObject(String parameterName, Object x, int targetSqlType) throws SQLException { throw new SQLFeatureNotSupportedException("setObject"); }
	@Override public void setObject(String parameterName, Object x) throws SQLException { throw new SQLFeatureNotSupportedException("setObject"); }
	@Override public void setCharacterStream(String parameterName, Reader reader, int length) throws SQLException { throw new SQLFeatureNotSupportedException("setCharacterStream"); }
	@Override public void setDate(String parameterName, Date x, Calendar cal) throws SQLException { throw new SQLFeatureNotSupportedException("setDate"); }
	@Override public void setTime(String parameterName, Time x, Calendar cal) throws SQLException { throw new SQLFeatureNotSupportedException("setTime"); }
	@Override public void setTimestamp(String parameterName, Timestamp x, Calendar cal) throws SQLException { throw new SQLFeatureNotSupportedException("setTimestamp"); }
	@Override public void setNull(String parameterName, int sqlType, String typeName) throws SQLException { throw new SQLFeatureNotSupportedException("setNull"); }
	/**
	 * Name-based getters fail for any name, null included.
	 */
	@Override public String getString(String parameterName) throws SQLException { throw new SQLFeatureNotSupportedException("getString"); }
	@Override public boolean getBoolean(String parameterName) throws SQLException { throw new SQLFeatureNotSupportedException("getBoolean"); }
	@Override public byte getByte(String parameterName) throws SQLException { throw new SQLFeatureNotSupportedException("getByte"); }
	@Override public short getShort(String parameterName) throws SQLException { throw new SQLFeatureNotSupportedException("getShort"); }
	@Override public int getInt(String parameterName) throws SQLException { throw new SQLFeatureNotSupportedException("getInt"); }
	@Override public long getLong(String parameterName) throws SQLException { throw new SQLFeatureNotSupportedException("getLong"); }
	@Override public float getFloat(String parameterName) throws SQLException { throw new SQLFeatureNotSupportedException("getFloat"); }
	@Override public double getDouble(String parameterName) throws SQLException { throw new SQLFeatureNotSupportedException("getDouble"); }
	@Override public byte[] getBytes(String parameterName) throws SQLException { throw new SQLFeatureNotSupportedException("getBytes"); }
	@Override public Date getDate(String parameterName) throws SQLException { throw new SQLFeatureNotSupportedException("getDate"); }
	@Override public Time getTime(String parameterName) throws SQLException { throw new SQLFeatureNotSupportedException("getTime"); }
	@Override public Timestamp getTimestamp(String parameterName) throws SQLException { throw new SQLFeatureNotSupportedException("getTimestamp"); }
	@Override public Object getObject(String parameterName) throws SQLException { throw new SQLFeatureNotSupportedException("getObject"); }
	@Override public BigDecimal getBigDecimal(String parameterName) throws SQLException { throw new SQLFeatureNotSupportedException("getBigDecimal"); }
	@Override public Object getObject(String parameterName, Map<String, Class<?>> map) throws SQLException { throw new SQLFeatureNotSupportedException("getObject"); }
	@Override public Ref getRef(String parameterName) throws SQLException { throw new SQLFeatureNotSupportedException("getRef"); }
	@Override public Blob getBlob(String parameterName) throws SQLException { throw new SQLFeatureNotSupportedException("getBlob"); }
	@Override public Clob getClob(String parameterName) throws SQLException { throw new SQLFeatureNotSupportedException("getClob"); }
	@Override public Array getArray(String parameterName) throws SQLException { throw new SQLFeatureNotSupportedException("getArray"); }
	@Override public Date getDate(String parameterName, Calendar cal) throws SQLException { throw new SQLFeatureNotSupportedException("getDate"); }
	@Override public Time getTime(String parameterName, Calendar cal) throws SQLException { throw new SQLFeatureNotSupportedException("getTime"); }
	@Override public Timestamp getTimestamp(String parameterName, Calendar cal) throws SQLException { throw new SQLFeatureNotSupportedException("getTimestamp"); }
	@Override public URL getURL(String parameterName) throws SQLException { throw new SQLFeatureNotSupportedException("getURL"); }
	/**
	 * RowId access is rejected in both index and name form.
	 */
	@Override public RowId getRowId(int parameterIndex) throws SQLException { throw new SQLFeatureNotSupportedException("getRowId"); }
	@Override public RowId getRowId(String parameterName) throws SQLException { throw new SQLFeatureNotSupportedException("getRowId"); }
	@Override public void setRowId(String parameterName, RowId x) throws SQLException { throw new SQLFeatureNotSupportedException("setRowId"); }
	@Override public void setNString(String parameterName, String value) throws SQLException { throw new SQLFeatureNotSupportedException("setNString"); }
	/**
	 * The long-length stream setters, like the int-length ones, leave the stream untouched.
	 */
	@Override public void setNCharacterStream(String parameterName, Reader value, long length) throws SQLException { throw new SQLFeatureNotSupportedException("setNCharacterStream"); }
	@Override public void setNClob(String parameterName, NClob value) throws SQLException { throw new SQLFeatureNotSupportedException("setNClob"); }
	@Override public void setClob(String parameterName, Reader reader, long length) throws SQLException { throw new SQLFeatureNotSupportedException("setClob"); }
	@Override public void setBlob(String parameterName, InputStream inputStream, long length) throws SQLException { throw new SQLFeatureNotSupportedException("setBlob"); }
	@Override public void setNClob(String parameterName, Reader reader, long length) throws SQLException { throw new SQLFeatureNotSupportedException("setNClob"); }
	@Override public NClob getNClob(int parameterIndex) throws SQLException { throw new SQLFeatureNotSupportedException("getNClob"); }
	@Override public NClob getNClob(String parameterName) throws SQLException { throw new SQLFeatureNotSupportedException("getNClob"); }
	/**
	 * SQLXML can be neither set by name nor read by name or index.
	 */
	@Override public void setSQLXML(String parameterName, SQLXML xmlObject) throws SQLException { throw new SQLFeatureNotSupportedException("setSQLXML"); }
	@Override public SQLXML getSQLXML(int parameterIndex) throws SQLException { throw new SQLFeatureNotSupportedException("getSQLXML"); }
	@Override public SQLXML getSQLXML(String parameterName) throws SQLException { throw new SQLFeatureNotSupportedException("getSQLXML"); }
	@Override public String getNString(int parameterIndex) throws SQLException { throw new SQLFeatureNotSupportedException("getNString"); }
	@Override public String getNString(String parameterName) throws SQLException { throw new SQLFeatureNotSupportedException("getNString"); }
	/**
	 * Character-stream getters never return a reader, so there is nothing for the caller to close.
	 */
	@Override public Reader getNCharacterStream(int parameterIndex) throws SQLException { throw new SQLFeatureNotSupportedException("getNCharacterStream"); }
	@Override public Reader getNCharacterStream(String parameterName) throws SQLException { throw new SQLFeatureNotSupportedException("getNCharacterStream"); }
	@Override public Reader getCharacterStream(int parameterIndex) throws SQLException { throw new SQLFeatureNotSupportedException("getCharacterStream"); }
	@Override public Reader getCharacterStream(String parameterName) throws SQLException { throw new SQLFeatureNotSupportedException("getCharacterStream"); }
	@Override public void setBlob(String parameterName, Blob x) throws SQLException { throw new SQLFeatureNotSupportedException("setBlob"); }
	@Override public void setClob(String parameterName, Clob x) throws SQLException { throw new SQLFeatureNotSupportedException("setClob"); }
	@Override public void setAsciiStream(String parameterName, InputStream x, long length) throws SQLException { throw new SQLFeatureNotSupportedException("setAsciiStream"); }
	@Override public void setBinaryStream(String parameterName, InputStream x, long length) throws SQLException { throw new SQLFeatureNotSupportedException("setBinaryStream"); }
	@Override public void setCharacterStream(String parameterName, Reader reader, long length) throws SQLException { throw new SQLFeatureNotSupportedException("setCharacterStream"); }
	/**
	 * Length-free stream setters fail the same way, and nothing is consumed from the stream.
	 */
	@Override public void setAsciiStream(String parameterName, InputStream x) throws SQLException { throw new SQLFeatureNotSupportedException("setAsciiStream"); }
	@Override public void setBinaryStream(String parameterName, InputStream x) throws SQLException { throw new SQLFeatureNotSupportedException("setBinaryStream"); }
	@Override public void setCharacterStream(String parameterName, Reader reader) throws SQLException { throw new SQLFeatureNotSupportedException("setCharacterStream"); }
	@Override public void setNCharacterStream(String parameterName, Reader value) throws SQLException { throw new SQLFeatureNotSupportedException("setNCharacterStream"); }
	@Override public void setClob(String parameterName, Reader reader) throws SQLException { throw new SQLFeatureNotSupportedException("setClob"); }
	@Override public void setBlob(String parameterName, InputStream inputStream) throws SQLException { throw new SQLFeatureNotSupportedException("setBlob"); }
	@Override public void setNClob(String parameterName, Reader reader) throws SQLException { throw new SQLFeatureNotSupportedException("setNClob"); }
	/**
	 * The typed getObject overloads fail before the requested class is checked, so a null type
	 * gives the same exception.
	 */
	@Override public <T> T getObject(int parameterIndex, Class<T> type) throws SQLException { throw new SQLFeatureNotSupportedException("getObject"); }
	@Override public <T> T getObject(String parameterName, Class<T> type) throws SQLException { throw new SQLFeatureNotSupportedException("getObject"); }
}
