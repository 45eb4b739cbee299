package com.lorrevex.cloudjdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.jupiter.api.Test;

import standin.StandIn;

class DemoHeadlessTest {

	@Test
	void registersThenTheLicenceServiceRefusesAndThePreparedQueryIsRefused() throws Exception {
		StandIn.start();
		Path registration = Path.of(System.getProperty("user.home"), ".lorrevex", "connection.properties");
		Files.createDirectories(registration.getParent()); // a user's home exists
		Files.deleteIfExists(registration);
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setErr(new PrintStream(printed, true, StandardCharsets.UTF_8));
		try {
			DemoHeadless.main(new String[] { "acme.fa.us2.oraclecloud.com", "FUSION.AUTHOR", "Author#2024", "someone", "KEY-1" });
		} finally {
			System.setErr(err);
		}
		String[] lines = printed.toString(StandardCharsets.UTF_8).split("\\R");
		// first connect: not registered; reconnect: the licence service's answer; then the query
		assertEquals("ERROR: No License Registered", lines[0]);
		assertEquals("RES_REFUSED: The licence service refused this licence.", lines[1]);
		assertEquals("You must register a Fusion DB Connect license to proceed.", lines[2]);
		String stored = new String(Base64.getDecoder().decode(Files.readString(registration).trim()), StandardCharsets.UTF_8);
		assertTrue(stored.startsWith("someone|KEY-1|"), stored);
		Files.delete(registration);
	}
}
