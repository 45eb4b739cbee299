package com.lorrevex.cloudjdbc.coreutil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.ConnectException;

import org.junit.jupiter.api.Test;

class JDBCUrlParserTest {

	@Test
	void readsTheDriverAndToolUrlForms() throws Exception {
		// The host follows the "@", the port follows a colon, and the database follows the slash.
		JdbcParts saas = JDBCUrlParser.parseUrl("jdbc:twoewes:saas:@fa-pod.example:443/CLOUD");
		assertEquals("fa-pod.example", saas.hostname);
		assertEquals("443", saas.port);
		assertEquals("CLOUD", saas.database);

		// the jTDS/Sybase form a client tool sends: its default port 5000 means 443
		JdbcParts sybase = JDBCUrlParser.parseUrl("jdbc:jtds:sybase://fa-pod.example:5000/SALES;user=x");
		assertEquals("fa-pod.example", sybase.hostname);
		assertEquals("443", sybase.port);
		assertEquals("SALES", sybase.database);
	}

	@Test
	void portDatabaseAndLocalhostRules() throws Exception {
		// With no port the parser uses 443. With no database it gives null.
		JdbcParts bare = JDBCUrlParser.parseUrl("jdbc:twoewes:saas:@fa-pod.example");
		assertEquals("443", bare.port);
		assertNull(bare.database);
		assertEquals("8443", JDBCUrlParser.parseUrl("jdbc:twoewes:saas:@fa-pod.example:8443").port);
		// The tool's placeholder text counts as no database.
		assertNull(JDBCUrlParser.parseUrl("jdbc:jtds:sybase://fa-pod.example:5000/-- not selected --").database);
		// with localhost the database names the host
		assertEquals("fa-pod.example", JDBCUrlParser.parseUrl("jdbc:jtds:sybase://localhost:5000/fa-pod.example;maxStatements=0").hostname);

		// Other driver prefixes, and a URL with no host, are refused with ConnectException.
		assertThrows(ConnectException.class, () -> JDBCUrlParser.parseUrl("jdbc:oracle:thin:@fa-pod.example:1521/X"));
		assertThrows(ConnectException.class, () -> JDBCUrlParser.parseUrl("jdbc:twoewes:saas"));
	}
}
