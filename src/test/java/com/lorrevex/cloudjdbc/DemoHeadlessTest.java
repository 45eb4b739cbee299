package com.lorrevex.cloudjdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;

import standin.StandIn;

class DemoHeadlessTest {

	@Test
	void registersThenTheLicenceServiceRefusesAndThePreparedQueryIsRefused() throws Exception {
		// StandIn serves the licence service and the pod. The child JVM reaches it through the
		// hosts file and trust store passed below.
		StandIn.start();
		Path registration = Path.of(System.getProperty("user.home"), ".lorrevex", "connection.properties");
		Files.createDirectories(registration.getParent()); // a user's home exists
		// The run must start unregistered, so that the first connect reports no licence.
		Files.deleteIfExists(registration);
		// run as a user runs it, in a JVM of its own: the driver it loads by name is the first that DriverManager asks
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path")));
		// Without these settings the child would resolve real hosts, use the default trust store,
		// and write its registration outside this home.
		for (String setting : new String[] { "user.home", "jdk.net.hosts.file", "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword" }) {
			command.add("-D" + setting + "=" + System.getProperty(setting));
		}
		command.addAll(List.of(DemoHeadless.class.getName(), "acme.fa.us2.oraclecloud.com", "FUSION.AUTHOR", "Author#2024", "someone", "KEY-1"));
		// Standard output is discarded. Standard error is read to its end before waitFor, so a
		// full pipe cannot stall the child.
		Process demo = new ProcessBuilder(command).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		String printed = new String(demo.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
		demo.waitFor();
		String[] lines = printed.split("\\R");
		// first connect: not registered; reconnect: the licence service's answer; then the query
		assertEquals("ERROR: No License Registered", lines[0]);
		assertEquals("RES_REFUSED: The licence service refused this licence.", lines[1]);
		assertEquals("You must register a Fusion DB Connect license to proceed.", lines[2]);
		// The registration file holds Base64 of text that starts with user|licence|.
		String stored = new String(Base64.getDecoder().decode(Files.readString(registration).trim()), StandardCharsets.UTF_8);
		assertTrue(stored.startsWith("someone|KEY-1|"), stored);
		Files.delete(registration);
	}
}
