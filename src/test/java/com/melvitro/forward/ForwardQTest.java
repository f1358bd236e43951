/*
 * Drives the ForwardQ servlet over HTTP against a reset archive holding two forward orders. It
 * checks the group list, the filtered reloads, retry and delete. Before each test both rows are
 * inserted again: the first with every filter field set, the second with only destination, group,
 * action and status.
 */
package com.melvitro.forward;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melvitro.WebApp;


import org.junit.Before;
import org.junit.Test;

public class ForwardQTest {

	@Before
	public void setUp() throws Exception {
		String cookie = WebApp.login();
		WebApp.resetArchive(cookie);
		WebApp.insert(cookie, "ForwardDto", "2=1.2.3", "4=VIEWER", "6=3", "7=CALLED", "8=CALLING", "9=FG-Archive",
				"10=STORE", "12=a < b", "13=FAILED", "18=P1");
		WebApp.insert(cookie, "ForwardDto", "4=PACS", "9=Default-FG", "10=FORWARD", "13=NEW");
	}

	/** The Pk column of the listed rows. */
	private String pks(String query) throws Exception {
		// Collects the v0 value of every listed item; the expected strings show these keys joined
		// by spaces.
		return WebApp.all("<item  v0=\"(\\d+)\"", WebApp.get("/ForwardQ?type=" + query, null).text());
	}

	@Test
	public void initListsTheForwardGroups() throws Exception {
		String xml = WebApp.get("/ForwardQ?type=initFrwGrp", null).text();
		// The list starts with an empty choice and includes FG-Viewer, which no inserted row
		// names.
		assertTrue(xml, xml.contains("<item text=\"\" value=\"\"></item>\n<item text=\"Default-FG\" value=\"Default-FG\"></item>\n"
				+ "<item text=\"FG-Archive\" value=\"FG-Archive\"></item>\n<item text=\"FG-Viewer\" value=\"FG-Viewer\"></item>"));
	}

	@Test
	public void reloadListsTheOrdersWithAndWithoutFilters() throws Exception {
		String xml = WebApp.get("/ForwardQ?type=reload", null).text();
		// Field 6 of the first insert shows up as v8=3, and the < in field 12 comes back escaped.
		assertTrue(xml, xml.contains("<root colNr=\"17\" v0=\"Pk\" v1=\"Type\""));
		assertTrue(xml, xml.contains("<item  v0=\"1\" v1=\"STORE\" v2=\"FAILED\" v3=\"FG-Archive\" v4=\"VIEWER\" v5=\"\" v6=\"CALLED\" v7=\"CALLING\" v8=\"3\""));
		assertTrue(xml, xml.contains("v11=\"a &lt; b\""));
		assertEquals("1 2", pks("reload"));
		// Filters combine with AND, so FG-Archive with destination PACS matches neither row, since
		// row 1 goes to VIEWER.
		assertEquals("2", pks("reload&forward_grp=Default-FG"));
		assertEquals("1", pks("reload&action=STORE&status=FAILED"));
		assertEquals("", pks("reload&forward_grp=FG-Archive&dst=PACS"));
		assertEquals("1", pks("reload&called=CALLED&calling=CALLING&pat=P1&sty=1.2.3"));
	}

	@Test
	public void retrySetsRetryToZeroAndKeepsTheRest() throws Exception {
		String xml = WebApp.get("/ForwardQ?type=retry&pks=1", null).text();
		// Only v8 changes, from 3 to 0; every other shown value of row 1 is unchanged.
		assertTrue(xml, xml.contains("<item  v0=\"1\" v1=\"STORE\" v2=\"FAILED\" v3=\"FG-Archive\" v4=\"VIEWER\" v5=\"\" v6=\"CALLED\" v7=\"CALLING\" v8=\"0\""));
	}

	@Test
	public void deleteRemovesTheRows() throws Exception {
		// pks takes a comma-separated list of keys.
		WebApp.get("/ForwardQ?type=delete&pks=1,2", null);
		assertEquals("", pks("reload"));
	}
}
