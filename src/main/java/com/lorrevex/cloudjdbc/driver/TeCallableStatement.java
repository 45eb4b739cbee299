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

	public TeCallableStatement() {
		super(null, null, null, null);
	}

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

	@Override public void registerOutParameter(int a0, int a1) throws SQLException { throw new SQLFeatureNotSupportedException("registerOutParameter"); }
	@Override public void registerOutParameter(int a0, int a1, int a2) throws SQLException { throw new SQLFeatureNotSupportedException("registerOutParameter"); }
	@Override public boolean wasNull() throws SQLException { throw new SQLFeatureNotSupportedException("wasNull"); }
	@Override public String getString(int a0) throws SQLException { throw new SQLFeatureNotSupportedException("getString"); }
	@Override public boolean getBoolean(int a0) throws SQLException { throw new SQLFeatureNotSupportedException("getBoolean"); }
	@Override public byte getByte(int a0) throws SQLException { throw new SQLFeatureNotSupportedException("getByte"); }
	@Override public short getShort(int a0) throws SQLException { throw new SQLFeatureNotSupportedException("getShort"); }
	@Override public int getInt(int a0) throws SQLException { throw new SQLFeatureNotSupportedException("getInt"); }
	@Override public long getLong(int a0) throws SQLException { throw new SQLFeatureNotSupportedException("getLong"); }
	@Override public float getFloat(int a0) throws SQLException { throw new SQLFeatureNotSupportedException("getFloat"); }
	@Override public double getDouble(int a0) throws SQLException { throw new SQLFeatureNotSupportedException("getDouble"); }
	@Override public BigDecimal getBigDecimal(int a0, int a1) throws SQLException { throw new SQLFeatureNotSupportedException("getBigDecimal"); }
	@Override public byte[] getBytes(int a0) throws SQLException { throw new SQLFeatureNotSupportedException("getBytes"); }
	@Override public Date getDate(int a0) throws SQLException { throw new SQLFeatureNotSupportedException("getDate"); }
	@Override public Time getTime(int a0) throws SQLException { throw new SQLFeatureNotSupportedException("getTime"); }
	@Override public Timestamp getTimestamp(int a0) throws SQLException { throw new SQLFeatureNotSupportedException("getTimestamp"); }
	@Override public Object getObject(int a0) throws SQLException { throw new SQLFeatureNotSupportedException("getObject"); }
	@Override public BigDecimal getBigDecimal(int a0) throws SQLException { throw new SQLFeatureNotSupportedException("getBigDecimal"); }
	@Override public Object getObject(int a0, Map<String, Class<?>> a1) throws SQLException { throw new SQLFeatureNotSupportedException("getObject"); }
	@Override public Ref getRef(int a0) throws SQLException { throw new SQLFeatureNotSupportedException("getRef"); }
	@Override public Blob getBlob(int a0) throws SQLException { throw new SQLFeatureNotSupportedException("getBlob"); }
	@Override public Clob getClob(int a0) throws SQLException { throw new SQLFeatureNotSupportedException("getClob"); }
	@Override public Array getArray(int a0) throws SQLException { throw new SQLFeatureNotSupportedException("getArray"); }
	@Override public Date getDate(int a0, Calendar a1) throws SQLException { throw new SQLFeatureNotSupportedException("getDate"); }
	@Override public Time getTime(int a0, Calendar a1) throws SQLException { throw new SQLFeatureNotSupportedException("getTime"); }
	@Override public Timestamp getTimestamp(int a0, Calendar a1) throws SQLException { throw new SQLFeatureNotSupportedException("getTimestamp"); }
	@Override public void registerOutParameter(int a0, int a1, String a2) throws SQLException { throw new SQLFeatureNotSupportedException("registerOutParameter"); }
	@Override public void registerOutParameter(String a0, int a1) throws SQLException { throw new SQLFeatureNotSupportedException("registerOutParameter"); }
	@Override public void registerOutParameter(String a0, int a1, int a2) throws SQLException { throw new SQLFeatureNotSupportedException("registerOutParameter"); }
	@Override public void registerOutParameter(String a0, int a1, String a2) throws SQLException { throw new SQLFeatureNotSupportedException("registerOutParameter"); }
	@Override public URL getURL(int a0) throws SQLException { throw new SQLFeatureNotSupportedException("getURL"); }
	@Override public void setURL(String a0, URL a1) throws SQLException { throw new SQLFeatureNotSupportedException("setURL"); }
	@Override public void setNull(String a0, int a1) throws SQLException { throw new SQLFeatureNotSupportedException("setNull"); }
	@Override public void setBoolean(String a0, boolean a1) throws SQLException { throw new SQLFeatureNotSupportedException("setBoolean"); }
	@Override public void setByte(String a0, byte a1) throws SQLException { throw new SQLFeatureNotSupportedException("setByte"); }
	@Override public void setShort(String a0, short a1) throws SQLException { throw new SQLFeatureNotSupportedException("setShort"); }
	@Override public void setInt(String a0, int a1) throws SQLException { throw new SQLFeatureNotSupportedException("setInt"); }
	@Override public void setLong(String a0, long a1) throws SQLException { throw new SQLFeatureNotSupportedException("setLong"); }
	@Override public void setFloat(String a0, float a1) throws SQLException { throw new SQLFeatureNotSupportedException("setFloat"); }
	@Override public void setDouble(String a0, double a1) throws SQLException { throw new SQLFeatureNotSupportedException("setDouble"); }
	@Override public void setBigDecimal(String a0, BigDecimal a1) throws SQLException { throw new SQLFeatureNotSupportedException("setBigDecimal"); }
	@Override public void setString(String a0, String a1) throws SQLException { throw new SQLFeatureNotSupportedException("setString"); }
	@Override public void setBytes(String a0, byte[] a1) throws SQLException { throw new SQLFeatureNotSupportedException("setBytes"); }
	@Override public void setDate(String a0, Date a1) throws SQLException { throw new SQLFeatureNotSupportedException("setDate"); }
	@Override public void setTime(String a0, Time a1) throws SQLException { throw new SQLFeatureNotSupportedException("setTime"); }
	@Override public void setTimestamp(String a0, Timestamp a1) throws SQLException { throw new SQLFeatureNotSupportedException("setTimestamp"); }
	@Override public void setAsciiStream(String a0, InputStream a1, int a2) throws SQLException { throw new SQLFeatureNotSupportedException("setAsciiStream"); }
	@Override public void setBinaryStream(String a0, InputStream a1, int a2) throws SQLException { throw new SQLFeatureNotSupportedException("setBinaryStream"); }
	@Override public void setObject(String a0, Object a1, int a2, int a3) throws SQLException { throw new SQLFeatureNotSupportedException("setObject"); }
	@Override public void setObject(String a0, Object a1, int a2) throws SQLException { throw new SQLFeatureNotSupportedException("setObject"); }
	@Override public void setObject(String a0, Object a1) throws SQLException { throw new SQLFeatureNotSupportedException("setObject"); }
	@Override public void setCharacterStream(String a0, Reader a1, int a2) throws SQLException { throw new SQLFeatureNotSupportedException("setCharacterStream"); }
	@Override public void setDate(String a0, Date a1, Calendar a2) throws SQLException { throw new SQLFeatureNotSupportedException("setDate"); }
	@Override public void setTime(String a0, Time a1, Calendar a2) throws SQLException { throw new SQLFeatureNotSupportedException("setTime"); }
	@Override public void setTimestamp(String a0, Timestamp a1, Calendar a2) throws SQLException { throw new SQLFeatureNotSupportedException("setTimestamp"); }
	@Override public void setNull(String a0, int a1, String a2) throws SQLException { throw new SQLFeatureNotSupportedException("setNull"); }
	@Override public String getString(String a0) throws SQLException { throw new SQLFeatureNotSupportedException("getString"); }
	@Override public boolean getBoolean(String a0) throws SQLException { throw new SQLFeatureNotSupportedException("getBoolean"); }
	@Override public byte getByte(String a0) throws SQLException { throw new SQLFeatureNotSupportedException("getByte"); }
	@Override public short getShort(String a0) throws SQLException { throw new SQLFeatureNotSupportedException("getShort"); }
	@Override public int getInt(String a0) throws SQLException { throw new SQLFeatureNotSupportedException("getInt"); }
	@Override public long getLong(String a0) throws SQLException { throw new SQLFeatureNotSupportedException("getLong"); }
	@Override public float getFloat(String a0) throws SQLException { throw new SQLFeatureNotSupportedException("getFloat"); }
	@Override public double getDouble(String a0) throws SQLException { throw new SQLFeatureNotSupportedException("getDouble"); }
	@Override public byte[] getBytes(String a0) throws SQLException { throw new SQLFeatureNotSupportedException("getBytes"); }
	@Override public Date getDate(String a0) throws SQLException { throw new SQLFeatureNotSupportedException("getDate"); }
	@Override public Time getTime(String a0) throws SQLException { throw new SQLFeatureNotSupportedException("getTime"); }
	@Override public Timestamp getTimestamp(String a0) throws SQLException { throw new SQLFeatureNotSupportedException("getTimestamp"); }
	@Override public Object getObject(String a0) throws SQLException { throw new SQLFeatureNotSupportedException("getObject"); }
	@Override public BigDecimal getBigDecimal(String a0) throws SQLException { throw new SQLFeatureNotSupportedException("getBigDecimal"); }
	@Override public Object getObject(String a0, Map<String, Class<?>> a1) throws SQLException { throw new SQLFeatureNotSupportedException("getObject"); }
	@Override public Ref getRef(String a0) throws SQLException { throw new SQLFeatureNotSupportedException("getRef"); }
	@Override public Blob getBlob(String a0) throws SQLException { throw new SQLFeatureNotSupportedException("getBlob"); }
	@Override public Clob getClob(String a0) throws SQLException { throw new SQLFeatureNotSupportedException("getClob"); }
	@Override public Array getArray(String a0) throws SQLException { throw new SQLFeatureNotSupportedException("getArray"); }
	@Override public Date getDate(String a0, Calendar a1) throws SQLException { throw new SQLFeatureNotSupportedException("getDate"); }
	@Override public Time getTime(String a0, Calendar a1) throws SQLException { throw new SQLFeatureNotSupportedException("getTime"); }
	@Override public Timestamp getTimestamp(String a0, Calendar a1) throws SQLException { throw new SQLFeatureNotSupportedException("getTimestamp"); }
	@Override public URL getURL(String a0) throws SQLException { throw new SQLFeatureNotSupportedException("getURL"); }
	@Override public RowId getRowId(int a0) throws SQLException { throw new SQLFeatureNotSupportedException("getRowId"); }
	@Override public RowId getRowId(String a0) throws SQLException { throw new SQLFeatureNotSupportedException("getRowId"); }
	@Override public void setRowId(String a0, RowId a1) throws SQLException { throw new SQLFeatureNotSupportedException("setRowId"); }
	@Override public void setNString(String a0, String a1) throws SQLException { throw new SQLFeatureNotSupportedException("setNString"); }
	@Override public void setNCharacterStream(String a0, Reader a1, long a2) throws SQLException { throw new SQLFeatureNotSupportedException("setNCharacterStream"); }
	@Override public void setNClob(String a0, NClob a1) throws SQLException { throw new SQLFeatureNotSupportedException("setNClob"); }
	@Override public void setClob(String a0, Reader a1, long a2) throws SQLException { throw new SQLFeatureNotSupportedException("setClob"); }
	@Override public void setBlob(String a0, InputStream a1, long a2) throws SQLException { throw new SQLFeatureNotSupportedException("setBlob"); }
	@Override public void setNClob(String a0, Reader a1, long a2) throws SQLException { throw new SQLFeatureNotSupportedException("setNClob"); }
	@Override public NClob getNClob(int a0) throws SQLException { throw new SQLFeatureNotSupportedException("getNClob"); }
	@Override public NClob getNClob(String a0) throws SQLException { throw new SQLFeatureNotSupportedException("getNClob"); }
	@Override public void setSQLXML(String a0, SQLXML a1) throws SQLException { throw new SQLFeatureNotSupportedException("setSQLXML"); }
	@Override public SQLXML getSQLXML(int a0) throws SQLException { throw new SQLFeatureNotSupportedException("getSQLXML"); }
	@Override public SQLXML getSQLXML(String a0) throws SQLException { throw new SQLFeatureNotSupportedException("getSQLXML"); }
	@Override public String getNString(int a0) throws SQLException { throw new SQLFeatureNotSupportedException("getNString"); }
	@Override public String getNString(String a0) throws SQLException { throw new SQLFeatureNotSupportedException("getNString"); }
	@Override public Reader getNCharacterStream(int a0) throws SQLException { throw new SQLFeatureNotSupportedException("getNCharacterStream"); }
	@Override public Reader getNCharacterStream(String a0) throws SQLException { throw new SQLFeatureNotSupportedException("getNCharacterStream"); }
	@Override public Reader getCharacterStream(int a0) throws SQLException { throw new SQLFeatureNotSupportedException("getCharacterStream"); }
	@Override public Reader getCharacterStream(String a0) throws SQLException { throw new SQLFeatureNotSupportedException("getCharacterStream"); }
	@Override public void setBlob(String a0, Blob a1) throws SQLException { throw new SQLFeatureNotSupportedException("setBlob"); }
	@Override public void setClob(String a0, Clob a1) throws SQLException { throw new SQLFeatureNotSupportedException("setClob"); }
	@Override public void setAsciiStream(String a0, InputStream a1, long a2) throws SQLException { throw new SQLFeatureNotSupportedException("setAsciiStream"); }
	@Override public void setBinaryStream(String a0, InputStream a1, long a2) throws SQLException { throw new SQLFeatureNotSupportedException("setBinaryStream"); }
	@Override public void setCharacterStream(String a0, Reader a1, long a2) throws SQLException { throw new SQLFeatureNotSupportedException("setCharacterStream"); }
	@Override public void setAsciiStream(String a0, InputStream a1) throws SQLException { throw new SQLFeatureNotSupportedException("setAsciiStream"); }
	@Override public void setBinaryStream(String a0, InputStream a1) throws SQLException { throw new SQLFeatureNotSupportedException("setBinaryStream"); }
	@Override public void setCharacterStream(String a0, Reader a1) throws SQLException { throw new SQLFeatureNotSupportedException("setCharacterStream"); }
	@Override public void setNCharacterStream(String a0, Reader a1) throws SQLException { throw new SQLFeatureNotSupportedException("setNCharacterStream"); }
	@Override public void setClob(String a0, Reader a1) throws SQLException { throw new SQLFeatureNotSupportedException("setClob"); }
	@Override public void setBlob(String a0, InputStream a1) throws SQLException { throw new SQLFeatureNotSupportedException("setBlob"); }
	@Override public void setNClob(String a0, Reader a1) throws SQLException { throw new SQLFeatureNotSupportedException("setNClob"); }
	@Override public <T> T getObject(int a0, Class<T> a1) throws SQLException { throw new SQLFeatureNotSupportedException("getObject"); }
	@Override public <T> T getObject(String a0, Class<T> a1) throws SQLException { throw new SQLFeatureNotSupportedException("getObject"); }
}
