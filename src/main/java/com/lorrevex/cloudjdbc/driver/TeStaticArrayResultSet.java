package com.lorrevex.cloudjdbc.driver;

import com.lorrevex.cloudjdbc.logging.hackLog;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

/**
 * A read-only ResultSet over rows held in memory, every value a String (null where a row has none).
 * Columns are found by name without regard to case; the cursor moves forward only.
 */
public class TeStaticArrayResultSet implements ResultSet {

	/**
	 * Each row's entries line up with these names by position. A row may hold fewer entries than
	 * there are columns.
	 */
	protected ArrayList<String> columns;
	protected ArrayList<String[]> rows;
	/**
	 * Zero-based index of the current row: -1 before the first next, rows.size() after the last.
	 */
	private int cursor = -1;
	/**
	 * Only getString sets this, and every supported getter goes through it, so wasNull follows the
	 * last value read by any getter.
	 */
	private boolean lastNull = false;
	private boolean closed = false;
	private Statement statement = null;

	public TeStaticArrayResultSet(ArrayList<String> columns, ArrayList<String[]> rows) {
		// The class name is logged on every construction.
		hackLog.write(this.getClass().getName());
		// The lists are stored as given, not copied, so later changes to them show up in this
		// result set and in its metadata.
		this.columns = columns;
		this.rows = rows;
	}

	public void setStatement(Statement statement) {
		this.statement = statement;
	}

	@Override
	public Statement getStatement() throws SQLException {
		// Null until setStatement is called.
		return this.statement;
	}

	@Override
	public boolean next() throws SQLException {
		// The cursor stops at rows.size(), one past the last row, so calling next again after the
		// end keeps returning false and the cursor never grows further. With no rows, the first
		// call moves the cursor from -1 to 0 and returns false.
		if (cursor < rows.size()) {
			cursor++;
		}
		return cursor < rows.size();
	}

	@Override
	public void close() throws SQLException {
		hackLog.write(this.getClass().getName() + ".close");
		// Sets only the flag that isClosed reports; the row lists stay referenced.
		this.closed = true;
	}

	@Override
	public boolean isClosed() throws SQLException {
		return this.closed;
	}

	@Override
	public boolean wasNull() throws SQLException {
		return lastNull;
	}

	@Override
	public String getString(int columnIndex) throws SQLException {
		// A value can be read only on a row reached by next. Before the first call, and once next
		// has returned false, this throws.
		if (cursor < 0 || cursor >= rows.size()) {
			throw new SQLException("No current row");
		}
		if (columnIndex < 1 || columnIndex > columns.size()) {
			throw new SQLException("Invalid column index " + columnIndex);
		}
		String[] row = rows.get(cursor);
		// A row shorter than the column list reads as null for its missing trailing columns.
		// Entries past the column count are never reached.
		String value = columnIndex <= row.length ? row[columnIndex - 1] : null;
		// lastNull changes only on a read that succeeds, so after a thrown SQLException wasNull
		// still describes the value read before it.
		lastNull = value == null;
		return value;
	}

	@Override
	public int findColumn(String columnLabel) throws SQLException {
		// Matching ignores case and the first match wins, so with duplicate names such as "ID" and
		// "id" the later column can be reached only by index. A null label matches nothing and
		// ends in the unknown-column exception.
		for (int xx = 0; xx < columns.size(); xx++) {
			if (columns.get(xx).equalsIgnoreCase(columnLabel)) {
				return xx + 1;
			}
		}
		throw new SQLException("Unknown column " + columnLabel);
	}

	@Override
	public String getString(String columnLabel) throws SQLException {
		return getString(findColumn(columnLabel));
	}

	@Override
	public String getNString(int columnIndex) throws SQLException {
		// Values are held as Java Strings, so the national-character getters return the same text
		// as getString.
		return getString(columnIndex);
	}

	@Override
	public String getNString(String columnLabel) throws SQLException {
		return getString(findColumn(columnLabel));
	}

	@Override
	public Object getObject(int columnIndex) throws SQLException {
		// Always a String or null, matching getColumnClassName in the metadata.
		return getString(columnIndex);
	}

	@Override
	public Object getObject(String columnLabel) throws SQLException {
		return getString(findColumn(columnLabel));
	}

	// a number column's text, or null for a null value
	private BigDecimal number(int columnIndex) throws SQLException {
		// getString sets lastNull before the text is parsed, so after a parse failure wasNull
		// describes the raw value, which was not null.
		String value = getString(columnIndex);
		try {
			// Whitespace around the text is trimmed, so " 42 " reads as 42, and exponent forms are
			// accepted, so "1E3" reads as 1000. An empty or blank string is not null and fails
			// here as not a number.
			return value == null ? null : new BigDecimal(value.trim());
		} catch (NumberFormatException e) {
			throw new SQLException("Not a number: " + value);
		}
	}

	@Override
	public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
		return number(columnIndex);
	}

	@Override
	public BigDecimal getBigDecimal(String columnLabel) throws SQLException {
		return number(findColumn(columnLabel));
	}

	@Override
	public int getInt(int columnIndex) throws SQLException {
		BigDecimal value = number(columnIndex);
		// intValue drops any fraction and keeps only the low 32 bits, so "3.9" gives 3, "-3.9"
		// gives -3 and "2147483648" gives -2147483648 with no error. A null value gives 0, and
		// wasNull then reports true.
		return value == null ? 0 : value.intValue();
	}

	@Override
	public int getInt(String columnLabel) throws SQLException {
		return getInt(findColumn(columnLabel));
	}

	@Override
	public long getLong(int columnIndex) throws SQLException {
		BigDecimal value = number(columnIndex);
		// longValue drops any fraction and keeps only the low 64 bits, so "9223372036854775808"
		// comes back as Long.MIN_VALUE with no error. A null value gives 0, and wasNull then
		// reports true.
		return value == null ? 0 : value.longValue();
	}

	@Override
	public long getLong(String columnLabel) throws SQLException {
		return getLong(findColumn(columnLabel));
	}

	@Override
	public double getDouble(int columnIndex) throws SQLException {
		BigDecimal value = number(columnIndex);
		// doubleValue rounds to the nearest double, so long digit strings lose precision and a
		// magnitude beyond the double range becomes infinity. A null value gives 0.0, and wasNull
		// then reports true.
		return value == null ? 0 : value.doubleValue();
	}

	@Override
	public double getDouble(String columnLabel) throws SQLException {
		return getDouble(findColumn(columnLabel));
	}

	@Override
	public boolean getBoolean(int columnIndex) throws SQLException {
		String value = getString(columnIndex);
		// Only "true" and "Y" in any case, and exactly "1", read as true. Everything else reads as
		// false, including null, "0", "yes" and " 1", since unlike the number getters this does
		// not trim.
		return "true".equalsIgnoreCase(value) || "1".equals(value) || "Y".equalsIgnoreCase(value);
	}

	@Override
	public boolean getBoolean(String columnLabel) throws SQLException {
		return getBoolean(findColumn(columnLabel));
	}

	@Override
	public boolean isBeforeFirst() throws SQLException {
		// With no rows, isBeforeFirst, isAfterLast, isFirst and isLast all return false, as JDBC
		// requires.
		return cursor < 0 && rows.size() > 0;
	}

	@Override
	public boolean isAfterLast() throws SQLException {
		// True once next has returned false after at least one row.
		return cursor >= rows.size() && rows.size() > 0;
	}

	@Override
	public boolean isFirst() throws SQLException {
		return cursor == 0 && rows.size() > 0;
	}

	@Override
	public boolean isLast() throws SQLException {
		return cursor == rows.size() - 1 && rows.size() > 0;
	}

	@Override
	public int getRow() throws SQLException {
		// Row numbers are one-based and 0 means no current row. After two calls to next over three
		// rows the cursor is 1 and this returns 2.
		return cursor >= 0 && cursor < rows.size() ? cursor + 1 : 0;
	}

	@Override
	public int getType() throws SQLException {
		// These values match what the class supports: only next moves the cursor, and every update
		// method throws.
		return ResultSet.TYPE_FORWARD_ONLY;
	}

	@Override
	public int getConcurrency() throws SQLException {
		return ResultSet.CONCUR_READ_ONLY;
	}

	@Override
	public int getHoldability() throws SQLException {
		return ResultSet.CLOSE_CURSORS_AT_COMMIT;
	}

	@Override
	public int getFetchDirection() throws SQLException {
		return ResultSet.FETCH_FORWARD;
	}

	@Override
	public void setFetchDirection(int direction) throws SQLException {
		// The requested direction is only logged. The cursor stays forward-only and
		// getFetchDirection keeps returning FETCH_FORWARD.
		hackLog.write(this.getClass().getName() + ".setFetchDirection");
	}

	@Override
	public int getFetchSize() throws SQLException {
		return 0;
	}

	@Override
	public void setFetchSize(int rows) throws SQLException {
		// The requested size is only logged. All rows are already in memory, and getFetchSize
		// keeps returning 0.
		hackLog.write(this.getClass().getName() + ".setFetchSize");
	}

	@Override
	public SQLWarning getWarnings() throws SQLException {
		return null;
	}

	@Override
	public void clearWarnings() throws SQLException {
		// Only logged, since getWarnings always returns null and there is nothing to clear.
		hackLog.write(this.getClass().getName() + ".clearWarnings");
	}

	@Override
	public String getCursorName() throws SQLException {
		return null;
	}

	@Override
	public ResultSetMetaData getMetaData() throws SQLException {
		// A new Meta is made on each call. It reads the current column and row lists rather than a
		// snapshot.
		return new Meta();
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		try {
			// Class.cast throws for a type this object does not implement, and that becomes an
			// SQLException here, in line with isWrapperFor.
			return iface.cast(this);
		} catch (ClassCastException cce) {
			throw new SQLException("Unable to unwrap to " + iface.toString());
		}
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return iface.isInstance(this);
	}

	/**
	 * The columns' description: every column is a nullable VARCHAR holding text.
	 */
	private class Meta implements ResultSetMetaData {

		/**
		 * Checks the one-based index and throws for anything outside 1 to getColumnCount().
		 */
		private String name(int column) throws SQLException {
			if (column < 1 || column > columns.size()) {
				throw new SQLException("Invalid column index " + column);
			}
			return columns.get(column - 1);
		}

		@Override
		public int getColumnCount() throws SQLException {
			return columns.size();
		}

		@Override
		public String getColumnName(int column) throws SQLException {
			return name(column);
		}

		@Override
		public String getColumnLabel(int column) throws SQLException {
			return name(column);
		}

		@Override
		public int getColumnType(int column) throws SQLException {
			// Called only to reject a bad index; every column reports VARCHAR.
			name(column);
			return Types.VARCHAR;
		}

		@Override
		public String getColumnTypeName(int column) throws SQLException {
			name(column);
			return "VARCHAR2";
		}

		@Override
		public String getColumnClassName(int column) throws SQLException {
			name(column);
			return String.class.getName();
		}

		@Override
		public int getColumnDisplaySize(int column) throws SQLException {
			// The width is the longer of the column name and the longest non-null value in that
			// column over all rows, not only the rows already read. A column named "ID" with
			// values "7", "1234" and null gives 4. Each call scans every row.
			int size = name(column).length();
			for (String[] row : rows) {
				// A row too short to have this column is skipped, like a null value.
				if (column <= row.length && row[column - 1] != null) {
					size = Math.max(size, row[column - 1].length());
				}
			}
			return size;
		}

		@Override
		public int isNullable(int column) throws SQLException {
			name(column);
			return ResultSetMetaData.columnNullable;
		}

		@Override
		public boolean isAutoIncrement(int column) throws SQLException {
			// These flags are fixed for every column and do not check the column index.
			return false;
		}

		@Override
		public boolean isCaseSensitive(int column) throws SQLException {
			return true;
		}

		@Override
		public boolean isSearchable(int column) throws SQLException {
			return true;
		}

		@Override
		public boolean isCurrency(int column) throws SQLException {
			return false;
		}

		@Override
		public boolean isSigned(int column) throws SQLException {
			return false;
		}

		@Override
		public int getPrecision(int column) throws SQLException {
			// Precision is the display size, so it too depends on the data held.
			return getColumnDisplaySize(column);
		}

		@Override
		public int getScale(int column) throws SQLException {
			return 0;
		}

		@Override
		public String getSchemaName(int column) throws SQLException {
			return "";
		}

		@Override
		public String getTableName(int column) throws SQLException {
			return "";
		}

		@Override
		public String getCatalogName(int column) throws SQLException {
			return "";
		}

		@Override
		public boolean isReadOnly(int column) throws SQLException {
			return true;
		}

		@Override
		public boolean isWritable(int column) throws SQLException {
			return false;
		}

		@Override
		public boolean isDefinitelyWritable(int column) throws SQLException {
			return false;
		}

		@Override
		public <T> T unwrap(Class<T> iface) throws SQLException {
			// Meta never unwraps, in line with isWrapperFor always returning false.
			throw new SQLException("Unable to unwrap to " + iface.toString());
		}

		@Override
		public boolean isWrapperFor(Class<?> iface) throws SQLException {
			return false;
		}
	}

	// Moving backwards, updates and the other value types are not supported.
	@Override public byte getByte(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException("getByte"); }
	@Override public short getShort(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException("getShort"); }
	/**
	 * getFloat throws, while getDouble and getBigDecimal both parse the same text.
	 */
	@Override public float getFloat(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException("getFloat"); }
	/**
	 * The form with a scale argument is not supported, though the one-argument getBigDecimal is.
	 */
	@Override public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException { throw new SQLFeatureNotSupportedException("getBigDecimal"); }
	@Override public byte[] getBytes(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException("getBytes"); }
	@Override public Date getDate(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException("getDate"); }
	@Override public Time getTime(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException("getTime"); }
	@Override public Timestamp getTimestamp(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException("getTimestamp"); }
	@Override public InputStream getAsciiStream(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException("getAsciiStream"); }
	@Override public InputStream getUnicodeStream(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException("getUnicodeStream"); }
	@Override public InputStream getBinaryStream(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException("getBinaryStream"); }
	@Override public byte getByte(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException("getByte"); }
	@Override public short getShort(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException("getShort"); }
	@Override public float getFloat(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException("getFloat"); }
	@Override public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException { throw new SQLFeatureNotSupportedException("getBigDecimal"); }
	@Override public byte[] getBytes(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException("getBytes"); }
	@Override public Date getDate(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException("getDate"); }
	@Override public Time getTime(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException("getTime"); }
	@Override public Timestamp getTimestamp(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException("getTimestamp"); }
	@Override public InputStream getAsciiStream(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException("getAsciiStream"); }
	@Override public InputStream getUnicodeStream(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException("getUnicodeStream"); }
	@Override public InputStream getBinaryStream(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException("getBinaryStream"); }
	@Override public Reader getCharacterStream(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException("getCharacterStream"); }
	@Override public Reader getCharacterStream(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException("getCharacterStream"); }
	@Override public void beforeFirst() throws SQLException { throw new SQLFeatureNotSupportedException("beforeFirst"); }
	@Override public void afterLast() throws SQLException { throw new SQLFeatureNotSupportedException("afterLast"); }
	@Override public boolean first() throws SQLException { throw new SQLFeatureNotSupportedException("first"); }
	@Override public boolean last() throws SQLException { throw new SQLFeatureNotSupportedException("last"); }
	@Override public boolean absolute(int row) throws SQLException { throw new SQLFeatureNotSupportedException("absolute"); }
	@Override public boolean relative(int rows) throws SQLException { throw new SQLFeatureNotSupportedException("relative"); }
	@Override public boolean previous() throws SQLException { throw new SQLFeatureNotSupportedException("previous"); }
	@Override public boolean rowUpdated() throws SQLException { throw new SQLFeatureNotSupportedException("rowUpdated"); }
	@Override public boolean rowInserted() throws SQLException { throw new SQLFeatureNotSupportedException("rowInserted"); }
	@Override public boolean rowDeleted() throws SQLException { throw new SQLFeatureNotSupportedException("rowDeleted"); }
	@Override public void updateNull(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException("updateNull"); }
	@Override public void updateBoolean(int columnIndex, boolean x) throws SQLException { throw new SQLFeatureNotSupportedException("updateBoolean"); }
	@Override public void updateByte(int columnIndex, byte x) throws SQLException { throw new SQLFeatureNotSupportedException("updateByte"); }
	@Override public void updateShort(int columnIndex, short x) throws SQLException { throw new SQLFeatureNotSupportedException("updateShort"); }
	@Override public void updateInt(int columnIndex, int x) throws SQLException { throw new SQLFeatureNotSupportedException("updateInt"); }
	@Override public void updateLong(int columnIndex, long x) throws SQLException { throw new SQLFeatureNotSupportedException("updateLong"); }
	@Override public void updateFloat(int columnIndex, float x) throws SQLException { throw new SQLFeatureNotSupportedException("updateFloat"); }
	@Override public void updateDouble(int columnIndex, double x) throws SQLException { throw new SQLFeatureNotSupportedException("updateDouble"); }
	@Override public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException { throw new SQLFeatureNotSupportedException("updateBigDecimal"); }
	@Override public void updateString(int columnIndex, String x) throws SQLException { throw new SQLFeatureNotSupportedException("updateString"); }
	@Override public void updateBytes(int columnIndex, byte[] x) throws SQLException { throw new SQLFeatureNotSupportedException("updateBytes"); }
	@Override public void updateDate(int columnIndex, Date x) throws SQLException { throw new SQLFeatureNotSupportedException("updateDate"); }
	@Override public void updateTime(int columnIndex, Time x) throws SQLException { throw new SQLFeatureNotSupportedException("updateTime"); }
	@Override public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException { throw new SQLFeatureNotSupportedException("updateTimestamp"); }
	@Override public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException { throw new SQLFeatureNotSupportedException("updateAsciiStream"); }
	@Override public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException { throw new SQLFeatureNotSupportedException("updateBinaryStream"); }
	@Override public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException { throw new SQLFeatureNotSupportedException("updateCharacterStream"); }
	@Override public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException { throw new SQLFeatureNotSupportedException("updateObject"); }
	@Override public void updateObject(int columnIndex, Object x) throws SQLException { throw new SQLFeatureNotSupportedException("updateObject"); }
	@Override public void updateNull(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException("updateNull"); }
	@Override public void updateBoolean(String columnLabel, boolean x) throws SQLException { throw new SQLFeatureNotSupportedException("updateBoolean"); }
	@Override public void updateByte(String columnLabel, byte x) throws SQLException { throw new SQLFeatureNotSupportedException("updateByte"); }
	@Override public void updateShort(String columnLabel, short x) throws SQLException { throw new SQLFeatureNotSupportedException("updateShort"); }
	@Override public void updateInt(String columnLabel, int x) throws SQLException { throw new SQLFeatureNotSupportedException("updateInt"); }
	@Override public void updateLong(String columnLabel, long x) throws SQLException { throw new SQLFeatureNotSupportedException("updateLong"); }
	@Override public void updateFloat(String columnLabel, float x) throws SQLException { throw new SQLFeatureNotSupportedException("updateFloat"); }
	@Override public void updateDouble(String columnLabel, double x) throws SQLException { throw new SQLFeatureNotSupportedException("updateDouble"); }
	@Override public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException { throw new SQLFeatureNotSupportedException("updateBigDecimal"); }
	@Override public void updateString(String columnLabel, String x) throws SQLException { throw new SQLFeatureNotSupportedException("updateString"); }
	@Override public void updateBytes(String columnLabel, byte[] x) throws SQLException { throw new SQLFeatureNotSupportedException("updateBytes"); }
	@Override public void updateDate(String columnLabel, Date x) throws SQLException { throw new SQLFeatureNotSupportedException("updateDate"); }
	@Override public void updateTime(String columnLabel, Time x) throws SQLException { throw new SQLFeatureNotSupportedException("updateTime"); }
	@Override public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException { throw new SQLFeatureNotSupportedException("updateTimestamp"); }
	@Override public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException { throw new SQLFeatureNotSupportedException("updateAsciiStream"); }
	@Override public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException { throw new SQLFeatureNotSupportedException("updateBinaryStream"); }
	@Override public void updateCharacterStream(String columnLabel, Reader reader, int length) throws SQLException { throw new SQLFeatureNotSupportedException("updateCharacterStream"); }
	@Override public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException { throw new SQLFeatureNotSupportedException("updateObject"); }
	@Override public void updateObject(String columnLabel, Object x) throws SQLException { throw new SQLFeatureNotSupportedException("updateObject"); }
	@Override public void insertRow() throws SQLException { throw new SQLFeatureNotSupportedException("insertRow"); }
	@Override public void updateRow() throws SQLException { throw new SQLFeatureNotSupportedException("updateRow"); }
	@Override public void deleteRow() throws SQLException { throw new SQLFeatureNotSupportedException("deleteRow"); }
	@Override public void refreshRow() throws SQLException { throw new SQLFeatureNotSupportedException("refreshRow"); }
	@Override public void cancelRowUpdates() throws SQLException { throw new SQLFeatureNotSupportedException("cancelRowUpdates"); }
	@Override public void moveToInsertRow() throws SQLException { throw new SQLFeatureNotSupportedException("moveToInsertRow"); }
	@Override public void moveToCurrentRow() throws SQLException { throw new SQLFeatureNotSupportedException("moveToCurrentRow"); }
	@Override public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException { throw new SQLFeatureNotSupportedException("getObject"); }
	@Override public Ref getRef(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException("getRef"); }
	@Override public Blob getBlob(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException("getBlob"); }
	@Override public Clob getClob(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException("getClob"); }
	@Override public Array getArray(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException("getArray"); }
	@Override public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException { throw new SQLFeatureNotSupportedException("getObject"); }
	@Override public Ref getRef(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException("getRef"); }
	@Override public Blob getBlob(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException("getBlob"); }
	@Override public Clob getClob(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException("getClob"); }
	@Override public Array getArray(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException("getArray"); }
	@Override public Date getDate(int columnIndex, Calendar cal) throws SQLException { throw new SQLFeatureNotSupportedException("getDate"); }
	@Override public Date getDate(String columnLabel, Calendar cal) throws SQLException { throw new SQLFeatureNotSupportedException("getDate"); }
	@Override public Time getTime(int columnIndex, Calendar cal) throws SQLException { throw new SQLFeatureNotSupportedException("getTime"); }
	@Override public Time getTime(String columnLabel, Calendar cal) throws SQLException { throw new SQLFeatureNotSupportedException("getTime"); }
	@Override public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException { throw new SQLFeatureNotSupportedException("getTimestamp"); }
	@Override public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException { throw new SQLFeatureNotSupportedException("getTimestamp"); }
	@Override public URL getURL(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException("getURL"); }
	@Override public URL getURL(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException("getURL"); }
	@Override public void updateRef(int columnIndex, Ref x) throws SQLException { throw new SQLFeatureNotSupportedException("updateRef"); }
	@Override public void updateRef(String columnLabel, Ref x) throws SQLException { throw new SQLFeatureNotSupportedException("updateRef"); }
	@Override public void updateBlob(int columnIndex, Blob x) throws SQLException { throw new SQLFeatureNotSupportedException("updateBlob"); }
	@Override public void updateBlob(String columnLabel, Blob x) throws SQLException { throw new SQLFeatureNotSupportedException("updateBlob"); }
	@Override public void updateClob(int columnIndex, Clob x) throws SQLException { throw new SQLFeatureNotSupportedException("updateClob"); }
	@Override public void updateClob(String columnLabel, Clob x) throws SQLException { throw new SQLFeatureNotSupportedException("updateClob"); }
	@Override public void updateArray(int columnIndex, Array x) throws SQLException { throw new SQLFeatureNotSupportedException("updateArray"); }
	@Override public void updateArray(String columnLabel, Array x) throws SQLException { throw new SQLFeatureNotSupportedException("updateArray"); }
	@Override public RowId getRowId(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException("getRowId"); }
	@Override public RowId getRowId(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException("getRowId"); }
	@Override public void updateRowId(int columnIndex, RowId x) throws SQLException { throw new SQLFeatureNotSupportedException("updateRowId"); }
	@Override public void updateRowId(String columnLabel, RowId x) throws SQLException { throw new SQLFeatureNotSupportedException("updateRowId"); }
	@Override public void updateNString(int columnIndex, String nString) throws SQLException { throw new SQLFeatureNotSupportedException("updateNString"); }
	@Override public void updateNString(String columnLabel, String nString) throws SQLException { throw new SQLFeatureNotSupportedException("updateNString"); }
	@Override public void updateNClob(int columnIndex, NClob nClob) throws SQLException { throw new SQLFeatureNotSupportedException("updateNClob"); }
	@Override public void updateNClob(String columnLabel, NClob nClob) throws SQLException { throw new SQLFeatureNotSupportedException("updateNClob"); }
	@Override public NClob getNClob(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException("getNClob"); }
	@Override public NClob getNClob(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException("getNClob"); }
	@Override public SQLXML getSQLXML(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException("getSQLXML"); }
	@Override public SQLXML getSQLXML(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException("getSQLXML"); }
	@Override public void updateSQLXML(int columnIndex, SQLXML xmlObject) throws SQLException { throw new SQLFeatureNotSupportedException("updateSQLXML"); }
	@Override public void updateSQLXML(String columnLabel, SQLXML xmlObject) throws SQLException { throw new SQLFeatureNotSupportedException("updateSQLXML"); }
	@Override public Reader getNCharacterStream(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException("getNCharacterStream"); }
	@Override public Reader getNCharacterStream(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException("getNCharacterStream"); }
	@Override public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException { throw new SQLFeatureNotSupportedException("updateNCharacterStream"); }
	@Override public void updateNCharacterStream(String columnLabel, Reader reader, long length) throws SQLException { throw new SQLFeatureNotSupportedException("updateNCharacterStream"); }
	@Override public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException { throw new SQLFeatureNotSupportedException("updateAsciiStream"); }
	@Override public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException { throw new SQLFeatureNotSupportedException("updateBinaryStream"); }
	@Override public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException { throw new SQLFeatureNotSupportedException("updateCharacterStream"); }
	@Override public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException { throw new SQLFeatureNotSupportedException("updateAsciiStream"); }
	@Override public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException { throw new SQLFeatureNotSupportedException("updateBinaryStream"); }
	@Override public void updateCharacterStream(String columnLabel, Reader reader, long length) throws SQLException { throw new SQLFeatureNotSupportedException("updateCharacterStream"); }
	@Override public void updateBlob(int columnIndex, InputStream inputStream, long length) throws SQLException { throw new SQLFeatureNotSupportedException("updateBlob"); }
	@Override public void updateBlob(String columnLabel, InputStream inputStream, long length) throws SQLException { throw new SQLFeatureNotSupportedException("updateBlob"); }
	@Override public void updateClob(int columnIndex, Reader reader, long length) throws SQLException { throw new SQLFeatureNotSupportedException("updateClob"); }
	@Override public void updateClob(String columnLabel, Reader reader, long length) throws SQLException { throw new SQLFeatureNotSupportedException("updateClob"); }
	@Override public void updateNClob(int columnIndex, Reader reader, long length) throws SQLException { throw new SQLFeatureNotSupportedException("updateNClob"); }
	@Override public void updateNClob(String columnLabel, Reader reader, long length) throws SQLException { throw new SQLFeatureNotSupportedException("updateNClob"); }
	@Override public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException { throw new SQLFeatureNotSupportedException("updateNCharacterStream"); }
	@Override public void updateNCharacterStream(String columnLabel, Reader reader) throws SQLException { throw new SQLFeatureNotSupportedException("updateNCharacterStream"); }
	@Override public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException { throw new SQLFeatureNotSupportedException("updateAsciiStream"); }
	@Override public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException { throw new SQLFeatureNotSupportedException("updateBinaryStream"); }
	@Override public void updateCharacterStream(int columnIndex, Reader x) throws SQLException { throw new SQLFeatureNotSupportedException("updateCharacterStream"); }
	@Override public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException { throw new SQLFeatureNotSupportedException("updateAsciiStream"); }
	@Override public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException { throw new SQLFeatureNotSupportedException("updateBinaryStream"); }
	@Override public void updateCharacterStream(String columnLabel, Reader reader) throws SQLException { throw new SQLFeatureNotSupportedException("updateCharacterStream"); }
	@Override public void updateBlob(int columnIndex, InputStream inputStream) throws SQLException { throw new SQLFeatureNotSupportedException("updateBlob"); }
	@Override public void updateBlob(String columnLabel, InputStream inputStream) throws SQLException { throw new SQLFeatureNotSupportedException("updateBlob"); }
	@Override public void updateClob(int columnIndex, Reader reader) throws SQLException { throw new SQLFeatureNotSupportedException("updateClob"); }
	@Override public void updateClob(String columnLabel, Reader reader) throws SQLException { throw new SQLFeatureNotSupportedException("updateClob"); }
	@Override public void updateNClob(int columnIndex, Reader reader) throws SQLException { throw new SQLFeatureNotSupportedException("updateNClob"); }
	@Override public void updateNClob(String columnLabel, Reader reader) throws SQLException { throw new SQLFeatureNotSupportedException("updateNClob"); }
	@Override public <T> T getObject(int columnIndex, Class<T> type) throws SQLException { throw new SQLFeatureNotSupportedException("getObject"); }
	@Override public <T> T getObject(String columnLabel, Class<T> type) throws SQLException { throw new SQLFeatureNotSupportedException("getObject"); }
}
