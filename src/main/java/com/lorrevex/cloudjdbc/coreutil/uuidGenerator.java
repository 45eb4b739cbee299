package com.lorrevex.cloudjdbc.coreutil;

import java.util.UUID;

/**
 * Every call returns a new 36-character string, so values are not reproducible.
 */
public class uuidGenerator {

	// a random (type 4) UUID in its usual text form
	public static String getUUID() {
		return UUID.randomUUID().toString();
	}
}
