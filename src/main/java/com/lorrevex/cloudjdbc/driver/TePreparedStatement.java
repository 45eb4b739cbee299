package com.lorrevex.cloudjdbc.driver;

import com.lorrevex.cloudjdbc.exceptions.SecurityAccessException;
import com.lorrevex.cloudjdbc.exceptions.XMLException;
import com.lorrevex.cloudjdbc.iface.ifaceInstantiator;
import com.lorrevex.cloudjdbc.logging.hackLog;
import com.lorrevex.cloudjdbc.util.ConnectionBean;
import com.lorrevex.cloudjdbc.xml.Configuration;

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
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashMap;

/**
 * The PreparedStatement of a licensed connection. The parameters are kept by their number and sent
 * with the SQL to LorreVexUtil's runPrepared* calls, which fill each ? in order (text quoted,
 * numbers as they are).
 */
public class TePreparedStatement extends TeStatement implements PreparedStatement {

	/**
	 * Fixed when the statement is made; every run sends this same text with the current
	 * parameters.
	 */
	private String sql = null;
	/**
	 * Keyed by the JDBC parameter index, which starts at 1. Setting an index again replaces its
	 * value, and this same map is handed to every run.
	 */
	private HashMap<Integer, Object> parameters = new HashMap<Integer, Object>();
	public Configuration configuration = null;

	public TePreparedStatement(TeDatabaseMetaData meta, ConnectionBean lorreVexConnectionBean, String sql, Configuration configuration) {
		super(meta, lorreVexConnectionBean, null);
		hackLog.write(this.getClass().getName() + " [" + sql + "]");
		this.sql = sql;
		this.configuration = configuration;
	}

	@Override
	public ResultSet executeQuery() throws SQLException {
		hackLog.write(this.getClass().getName() + ".executeQuery");
		try {
			// Each run makes its own util for the connection's host; runPreparedQuery yields the
			// result file that TeResultSet reads.
			return new TeResultSet(new ifaceInstantiator().makeLorreVexUtil(lorreVexConnectionBean.getHost()).runPreparedQuery(lorreVexConnectionBean, sql, parameters));
		} catch (XMLException ex) {
			hackLog.trace(ex);
			// XML and access failures reach the caller as SQLException, with the first failure
			// kept as the cause.
			throw new SQLException(ex);
		} catch (SecurityAccessException ex) {
			hackLog.trace(ex);
			throw new SQLException(ex);
		}
	}

	@Override
	public int executeUpdate() throws SQLException {
		hackLog.write(this.getClass().getName() + ".executeUpdate");
		// This passes nothing through a catch, so what runPreparedUpdate throws reaches the caller
		// as it is.
		return new ifaceInstantiator().makeLorreVexUtil(lorreVexConnectionBean.getHost()).runPreparedUpdate(lorreVexConnectionBean, sql, parameters);
	}

	@Override
	public boolean execute() throws SQLException {
		hackLog.write(this.getClass().getName() + ".execute");
		// Like executeUpdate, this hands back what runPreparedExecute returns, with no wrapping.
		return new ifaceInstantiator().makeLorreVexUtil(lorreVexConnectionBean.getHost()).runPreparedExecute(lorreVexConnectionBean, sql, parameters);
	}

	@Override
	public void clearParameters() throws SQLException {
		hackLog.write(this.getClass().getName() + ".clearParameters");
		// The SQL is kept; a run after this sends no parameters until they are set again.
		parameters.clear();
	}

	// A null value is sent as '', which Oracle takes as null.
	@Override
	public void setNull(int parameterIndex, int sqlType) throws SQLException {
		// sqlType is not used, so a null number goes as the same empty text as a null string.
		parameters.put(parameterIndex, "");
	}

	@Override
	public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {
		// typeName is not used either.
		parameters.put(parameterIndex, "");
	}

	@Override
	public void setString(int parameterIndex, String x) throws SQLException {
		// A null string is stored as the empty string, so setString(i, null) and setString(i, "")
		// send the same value.
		parameters.put(parameterIndex, x == null ? "" : x);
	}

	@Override
	public void setNString(int parameterIndex, String value) throws SQLException {
		// National strings are kept the same way as plain strings.
		setString(parameterIndex, value);
	}

	@Override
	public void setBoolean(int parameterIndex, boolean x) throws SQLException {
		// Stored as the Integer 1 or 0, so it goes as a number, not as text.
		parameters.put(parameterIndex, x ? 1 : 0);
	}

	@Override
	public void setByte(int parameterIndex, byte x) throws SQLException {
		// Kept as a boxed Byte, which goes as a number; the same holds for the setters below.
		parameters.put(parameterIndex, x);
	}

	@Override
	public void setShort(int parameterIndex, short x) throws SQLException {
		parameters.put(parameterIndex, x);
	}

	@Override
	public void setInt(int parameterIndex, int x) throws SQLException {
		parameters.put(parameterIndex, x);
	}

	@Override
	public void setLong(int parameterIndex, long x) throws SQLException {
		parameters.put(parameterIndex, x);
	}

	@Override
	public void setFloat(int parameterIndex, float x) throws SQLException {
		parameters.put(parameterIndex, x);
	}

	@Override
	public void setDouble(int parameterIndex, double x) throws SQLException {
		parameters.put(parameterIndex, x);
	}

	@Override
	public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
		// A null BigDecimal becomes "", so it goes as quoted empty text instead of a number.
		parameters.put(parameterIndex, x == null ? "" : x);
	}

	@Override
	public void setObject(int parameterIndex, Object x) throws SQLException {
		// Any other value is kept as given; only null is turned into "".
		parameters.put(parameterIndex, x == null ? "" : x);
	}

	@Override
	public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
		// targetSqlType is not used; the value is stored exactly as setObject(int, Object) stores
		// it.
		setObject(parameterIndex, x);
	}

	@Override
	public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException {
		// scaleOrLength is not used either, so a BigDecimal keeps its own scale.
		setObject(parameterIndex, x);
	}

	@Override
	public ResultSetMetaData getMetaData() throws SQLException {
		hackLog.write(this.getClass().getName() + ".getMetaData");
		return null;
	}

	@Override
	public void addBatch() throws SQLException {
		hackLog.write(this.getClass().getName() + ".addBatch");
	}

	// Dates, times, streams, large objects and the other kinds of value are not supported.
	@Override public void setBytes(int parameterIndex, byte[] x) throws SQLException { throw new SQLFeatureNotSupportedException("setBytes"); }
	@Override public void setDate(int parameterIndex, Date x) throws SQLException { throw new SQLFeatureNotSupportedException("setDate"); }
	@Override public void setTime(int parameterIndex, Time x) throws SQLException { throw new SQLFeatureNotSupportedException("setTime"); }
	@Override public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException { throw new SQLFeatureNotSupportedException("setTimestamp"); }
	@Override public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException { throw new SQLFeatureNotSupportedException("setAsciiStream"); }
	@Override public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException { throw new SQLFeatureNotSupportedException("setUnicodeStream"); }
	@Override public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException { throw new SQLFeatureNotSupportedException("setBinaryStream"); }
	@Override public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException { throw new SQLFeatureNotSupportedException("setCharacterStream"); }
	@Override public void setRef(int parameterIndex, Ref x) throws SQLException { throw new SQLFeatureNotSupportedException("setRef"); }
	@Override public void setBlob(int parameterIndex, Blob x) throws SQLException { throw new SQLFeatureNotSupportedException("setBlob"); }
	@Override public void setClob(int parameterIndex, Clob x) throws SQLException { throw new SQLFeatureNotSupportedException("setClob"); }
	@Override public void setArray(int parameterIndex, Array x) throws SQLException { throw new SQLFeatureNotSupportedException("setArray"); }
	@Override public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException { throw new SQLFeatureNotSupportedException("setDate"); }
	@Override public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException { throw new SQLFeatureNotSupportedException("setTime"); }
	@Override public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException { throw new SQLFeatureNotSupportedException("setTimestamp"); }
	@Override public void setURL(int parameterIndex, URL x) throws SQLException { throw new SQLFeatureNotSupportedException("setURL"); }
	@Override public ParameterMetaData getParameterMetaData() throws SQLException { throw new SQLFeatureNotSupportedException("getParameterMetaData"); }
	@Override public void setRowId(int parameterIndex, RowId x) throws SQLException { throw new SQLFeatureNotSupportedException("setRowId"); }
	@Override public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException { throw new SQLFeatureNotSupportedException("setNCharacterStream"); }
	@Override public void setNClob(int parameterIndex, NClob value) throws SQLException { throw new SQLFeatureNotSupportedException("setNClob"); }
	@Override public void setClob(int parameterIndex, Reader reader, long length) throws SQLException { throw new SQLFeatureNotSupportedException("setClob"); }
	@Override public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException { throw new SQLFeatureNotSupportedException("setBlob"); }
	@Override public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException { throw new SQLFeatureNotSupportedException("setNClob"); }
	@Override public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException { throw new SQLFeatureNotSupportedException("setSQLXML"); }
	@Override public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException { throw new SQLFeatureNotSupportedException("setAsciiStream"); }
	@Override public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException { throw new SQLFeatureNotSupportedException("setBinaryStream"); }
	@Override public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException { throw new SQLFeatureNotSupportedException("setCharacterStream"); }
	@Override public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException { throw new SQLFeatureNotSupportedException("setAsciiStream"); }
	@Override public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException { throw new SQLFeatureNotSupportedException("setBinaryStream"); }
	@Override public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException { throw new SQLFeatureNotSupportedException("setCharacterStream"); }
	@Override public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException { throw new SQLFeatureNotSupportedException("setNCharacterStream"); }
	@Override public void setClob(int parameterIndex, Reader reader) throws SQLException { throw new SQLFeatureNotSupportedException("setClob"); }
	@Override public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException { throw new SQLFeatureNotSupportedException("setBlob"); }
	@Override public void setNClob(int parameterIndex, Reader reader) throws SQLException { throw new SQLFeatureNotSupportedException("setNClob"); }
}
