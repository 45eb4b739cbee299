package com.lorrevex.cloudjdbc.iface;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import standin.StandIn;

class ifaceInstantiatorTest {

	@Test
	void takesTheLicenceServiceRefusal() throws Exception {
		StandIn.start();
		// The licence is refused, so validateHost leaves its answer in the static fields read
		// below and loads no classes.
		new ifaceInstantiator().validateHost("acme", false, "headless");
		assertEquals("RES_REFUSED", ifaceInstantiator.status);
		assertEquals("The licence service refused this licence.", ifaceInstantiator.errMessage);
		assertFalse(ifaceInstantiator.classesLoaded);
	}
}
