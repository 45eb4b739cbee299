package com.lorrevex.cloudjdbc.driver;

import com.lorrevex.cloudjdbc.logging.hackLog;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLXML;


/**
 * An XML value as text, set and read with setString and getString; the stream and
 * Source/Result forms are not supported.
 */
public class TeSQLXML implements SQLXML {

	/**
	 * This is null until setString is called, and null again after free, so getString then returns
	 * null and does not throw.
	 */
	private String value = null;

	@Override
	public void free() throws SQLException {
		hackLog.write(this.getClass().getName() + ".free");
		value = null;
	}

	@Override
	public String getString() throws SQLException {
		// This returns exactly what was last set, with no parsing or checks.
		return value;
	}

	@Override
	public void setString(String value) throws SQLException {
		this.value = value;
	}

	@Override public InputStream getBinaryStream() throws SQLException { throw new SQLFeatureNotSupportedException("getBinaryStream"); }
	@Override public OutputStream setBinaryStream() throws SQLException { throw new SQLFeatureNotSupportedException("setBinaryStream"); }
	@Override public Reader getCharacterStream() throws SQLException { throw new SQLFeatureNotSupportedException("getCharacterStream"); }
	@Override public Writer setCharacterStream() throws SQLException { throw new SQLFeatureNotSupportedException("setCharacterStream"); }
	@Override public <T extends javax.xml.transform.Source> T getSource(Class<T> sourceClass) throws SQLException { throw new SQLFeatureNotSupportedException("getSource"); }
	@Override public <T extends javax.xml.transform.Result> T setResult(Class<T> resultClass) throws SQLException { throw new SQLFeatureNotSupportedException("setResult"); }
}
