/*
 * Checks the Mem servlet without a login: INIT reports max and total memory as numbers, and any
 * other call reports a single mem_a number.
 */
package com.melvitro.report;

import static org.junit.Assert.assertTrue;

import com.melvitro.WebApp;

import org.junit.Test;

public class MemTest {

	@Test
	public void initGivesMaxAndTotalElseUsed() throws Exception {
		String init = WebApp.get("/Mem?action=INIT", null).text();
		assertTrue(init, init.matches("(?s)<\\?xml version=\"1.0\"\\?>\\s*<root max=\"\\d+\" total=\"\\d+\">\\s*</root>\\s*"));
		String used = WebApp.get("/Mem", null).text();
		assertTrue(used, used.matches("(?s)<\\?xml version=\"1.0\"\\?>\\s*<root mem_a=\"\\d+\" >\\s*</root>\\s*"));
	}
}
