package com.lorrevex.cloudjdbc.coreutil;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.List;

import org.junit.jupiter.api.Test;

class CoreUtilTest {

	@Test
	void substrWithinOneLineGivesTheTextBetweenTheColumns() throws Exception {
		File source = FileUtil.writeStringToFile("first line\nsecond line\n");
		assertEquals("cond", new String(FileUtil.fileToBytes(FileUtil.substr(source, 2, 2, 2, 6))));
	}

	@Test
	void aStreamReadAByteAtATimeKeepsItsCharacters() throws Exception {
		String text = "M\u00fcller & S\u00f6hne";
		InputStream oneByteAtATime = new ByteArrayInputStream(text.getBytes()) {
			@Override
			public synchronized int read(byte[] b, int off, int len) {
				return super.read(b, off, Math.min(len, 1));
			}
		};
		assertEquals(text, FileUtil.getStringFromInputStream(oneByteAtATime));
	}

	@Test
	void aKeptSeparatorRunAndAParameterBeforeAParenthesis() {
		assertEquals(List.of("ALPHA", "%s", "%OMEGA"), StringSplitter.split("%%%ALPHA%s%%%OMEGA", '%', true, true));
		assertEquals(List.of("id", "x"), StringUtil.getParams("where a in (b, :id) or c = :x", ':'));
	}
}
