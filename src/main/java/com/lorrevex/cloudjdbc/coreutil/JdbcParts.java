package com.lorrevex.cloudjdbc.coreutil;

/**
 * The pieces JDBCUrlParser takes out of a driver URL.
 */
public class JdbcParts {

	/**
	 * hostname and database may be null. parseUrl always sets port.
	 */
	public String hostname;
	public String port;
	public String database;

	@Override
	public String toString() {
		return "host [" + hostname + "] port [" + port + "] database [" + database + "]";
	}
}
