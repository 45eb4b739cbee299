package com.lorrevex.cloudjdbc;

import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * The driver a program loads by name (Class.forName) for jdbc:twoewes:saas URLs; loading it registers
 * it with DriverManager. It is not listed in META-INF/services, so it is asked only when loaded.
 */
public class LorreVexSaaSDriver extends NonRegisteringLorreVexCloudDriver {

	static {
		try {
			// If registration fails, the class fails to load and Class.forName throws
			// ExceptionInInitializerError.
			DriverManager.registerDriver(new LorreVexSaaSDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}
}
