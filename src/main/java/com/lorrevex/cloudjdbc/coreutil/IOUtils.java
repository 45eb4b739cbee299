package com.lorrevex.cloudjdbc.coreutil;

import java.io.IOException;
import java.io.InputStream;

public class IOUtils {

	/**
	 * This delegates to FileUtil, so decoding and buffering follow that method.
	 */
	public static String getStringFromInputStream(InputStream is) throws IOException {
		return FileUtil.getStringFromInputStream(is);
	}
}
