package com.lorrevex.cloudjdbc.driver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import com.lorrevex.cloudjdbc.NonRegisteringLorreVexCloudDriver;

import standin.StandIn;

class teRegisteringStatementTest {

	// an unregistered machine's connection, as the driver gives it
	private static Connection registering() throws Exception {
		StandIn.start();
		// The saved registration file is deleted first, so connect returns the registering
		// connection whatever an earlier run left in the home directory.
		Files.deleteIfExists(Path.of(System.getProperty("user.home"), ".lorrevex", "connection.properties"));
		Properties info = new Properties();
		info.put("user", "FUSION.AUTHOR");
		info.put("password", "Author#2024");
		info.put("type", "headless");
		Connection conn = new NonRegisteringLorreVexCloudDriver().connect("jdbc:twoewes:saas:@acme.fa.us2.oraclecloud.com:443", info);
		assertInstanceOf(teRegisteringConnection.class, conn);
		return conn;
	}

	@Test
	void answersShowVersionAndHelpWithRows() throws Exception {
		Statement stmt = registering().createStatement();
		// SHOW VERSION and help answer with result sets. Version values that are not set come back
		// as the text <null>, not as SQL NULL.
		assertTrue(stmt.execute("SHOW VERSION"));
		ResultSet version = stmt.getResultSet();
		assertTrue(version.next());
		assertEquals("6.6", version.getString("TE_VERSION"));
		assertEquals("<null>", version.getString("TE_UTIL_VERSION"));

		assertTrue(stmt.execute("fdbc help"));
		ResultSet help = stmt.getResultSet();
		assertEquals(9, help.getMetaData().getColumnCount());
		assertTrue(help.next());
		assertEquals("Register your license", help.getString("REGISTER"));
		// Help answers exactly one row, across nine columns.
		assertEquals(false, help.next());
		// the standard loop over the results ends: no more results, and no update count
		assertEquals(false, stmt.getMoreResults());
		assertEquals(-1, stmt.getUpdateCount());
	}

	@Test
	void refusesOtherTextAndAShortRegister() throws Exception {
		Statement stmt = registering().createStatement();
		// Only SHOW VERSION, help and a register with both arguments are taken. Any other text
		// fails with Usage1, and a register with one argument fails with Usage2.
		assertEquals("Usage1: register <username> <licensekey>", assertThrows(SQLException.class, () -> stmt.execute("select 1 from dual")).getMessage());
		assertEquals("Usage2: register <username> <licensekey>", assertThrows(SQLException.class, () -> stmt.execute("register someone")).getMessage());
	}
}
