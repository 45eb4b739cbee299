package com.lorrevex.cloudjdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class NonRegisteringLorreVexCloudDriverTest {

	@Test
	void handsASqlServerAddressToTheMicrosoftDriver() {
		Properties info = new Properties();
		info.put("user", "sa");
		info.put("password", "secret");
		// nothing listens on 1433: the Microsoft driver's own error names the rewritten target
		SQLException refused = assertThrows(SQLException.class, () -> new NonRegisteringLorreVexCloudDriver()
				.connect("jdbc:jtds:sqlserver://acme.fa.us2.oraclecloud.com:1433/payroll;maxStatements=0", info));
		assertTrue(refused.getMessage().contains("host acme.fa.us2.oraclecloud.com, port 1433"), refused.getMessage());
	}

	@Test
	void acceptsOnlyCloudAddressesWithAHost() throws Exception {
		NonRegisteringLorreVexCloudDriver driver = new NonRegisteringLorreVexCloudDriver();
		// Only the twoewes saas form is claimed, even though connect still handles the jtds form.
		assertTrue(driver.acceptsURL("jdbc:twoewes:saas:@acme.fa.us2.oraclecloud.com:443"));
		assertFalse(driver.acceptsURL("jdbc:jtds:sqlserver://acme.fa.us2.oraclecloud.com:1433/payroll"));
		DriverPropertyInfo[] asked = driver.getPropertyInfo("jdbc:twoewes:saas:@acme.fa.us2.oraclecloud.com:443", new Properties());
		// Exactly these four properties are asked for, in this order.
		assertEquals("user password host port", String.join(" ", java.util.Arrays.stream(asked).map(p -> p.name).toList()));
		Properties noUser = new Properties();
		noUser.put("type", "headless");
		// Without user and password, connect fails with this message even for a headless type.
		assertEquals("Missing username and password credentials", assertThrows(SQLException.class,
				() -> driver.connect("jdbc:twoewes:saas:@acme.fa.us2.oraclecloud.com:443", noUser)).getMessage());
	}
}
