/*
 * Checks the ini line parser: sections, keys, comment lines, hex values, missing keys and
 * sections, and UTF-8 reading.
 */
package com.dorverel.app;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class ConfigParserTest {

	private static ConfigParser parse(String text) {
		ConfigParser config = new ConfigParser();
		int start = 0;
		// Running to i == length parses the last line, which has no newline after it.
		for (int i = 0; i <= text.length(); i++) {
			if (i == text.length() || text.charAt(i) == '\n') {
				config.parseLine(text, start, i);
				start = i + 1;
			}
		}
		return config;
	}

	@Test
	public void sectionsKeysCommentsAndNumbers() {
		// BEG occurs twice, and D from the second block joins it; the line starting with // is
		// skipped, so N never gets set.
		ConfigParser config = parse(":BEG\nT=1\n// N=skip\nBGCOLOR=ff8000\n:SOF\nN=BEG\n:BEG\nD=500");
		assertEquals(1, config.getInt("BEG", "T"));
		assertEquals(500, config.getInt("BEG", "D"));
		assertNull(config.getStr("BEG", "N"));
		assertEquals(0xff8000, config.getHex("BEG", "BGCOLOR"));
		assertEquals("BEG", config.getStr("SOF", "N"));
		// A key a section lacks reads as 0 through getInt, and as null through getStr.
		assertEquals(0, config.getInt("SOF", "T"));
		assertNull(config.getStr("PAY1", "OP"));
	}

	@Test
	public void readsUtf8Text() throws Exception {
		assertEquals("P0=开启音乐？", ConfigParser.readAll(new ByteArrayInputStream("P0=开启音乐？".getBytes("UTF-8"))));
	}
}
