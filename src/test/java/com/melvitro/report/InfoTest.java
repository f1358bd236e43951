/*
 * Tests the Info servlet's patient search and tree expansion on the archive tree; it answers with
 * XML tree items whose ids name the DTO type and key. The class adds one more study for patient 2,
 * placed exactly on a year boundary, to test the date comparisons there.
 */
package com.melvitro.report;

import static org.junit.Assert.assertEquals;

import com.melvitro.WebApp;

import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

public class InfoTest {

	private static String cookie;

	@BeforeClass
	public static void setUp() throws Exception {
		cookie = WebApp.login();
		WebApp.archiveTree(cookie, Files.createTempDirectory("series").toFile());
		// at midnight on the first day of 2021
		WebApp.insert(cookie, "StudyDto", "1=2", "2=1.2.3.3", "3=2021-01-01 00:00:00.0", "13=MR");
	}

	/** The ids of the tree's items. */
	private String ids(String query) throws Exception {
		// Picks the id of each item; the expected strings show these ids joined by spaces.
		return WebApp.all("<item text=\"[^\"]*\" id=\"([^\"]*)\"", WebApp.get("/Info?" + query, cookie).text());
	}

	@Test
	public void searchesPatientsByNameAndId() throws Exception {
		String xml = WebApp.get("/Info?ln=Doe", cookie).text();
		assertEquals(true, xml.contains("<tree id=\"0\">"));
		assertEquals(true, xml.contains("<item text=\"Patient: Doe John 1970-01-02 00:00:00.0 P1\" id=\"PatientDto:1\" open=\"0\""));
		assertEquals("PatientDto:2", ids("fn=Jane"));
		// Criteria combine with AND, so id P1 with Roe matches nobody; an empty query lists no
		// patient either.
		assertEquals("PatientDto:1", ids("patid=P1&ln=Doe"));
		assertEquals("", ids("patid=P1&ln=Roe"));
		assertEquals("", ids(""));
	}

	@Test
	public void searchesByStudyModalityAndDate() throws Exception {
		assertEquals("PatientDto:2", ids("mod=MR"));
		// Without stdatecomp the search behaves like eq; a date may be a year, a year and month,
		// or a full day.
		assertEquals("PatientDto:1", ids("stdate=2020&stdatecomp=eq"));
		assertEquals("PatientDto:1", ids("stdate=2020"));
		assertEquals("PatientDto:1", ids("stdate=202005&stdatecomp=eq"));
		assertEquals("", ids("stdate=20200518&stdatecomp=eq"));
		// lt 2021 leaves out patient 2 although its new study is at 2021-01-01 00:00, so lt is
		// strict at the start of the year. gt 2020 leaves out patient 1's May 2020 study, so gt
		// means after the whole year.
		assertEquals("PatientDto:1", ids("stdate=2021&stdatecomp=lt"));
		assertEquals("PatientDto:2", ids("stdate=2020&stdatecomp=gt"));
	}

	@Test
	public void namesComeOutInUtf8() throws Exception {
		WebApp.insert(cookie, "PatientDto", "1=Lefèvre", "2=Zoé", "6=P3");
		String xml = new String(WebApp.get("/Info?patid=P3", cookie).body, "UTF-8");
		// The empty birth date leaves two spaces between the given name and the id.
		assertEquals(true, xml.contains("<item text=\"Patient: Lefèvre Zoé  P3\" id=\"PatientDto:3\""));
	}

	@Test
	public void expandingAnIdListsItsChildren() throws Exception {
		String xml = WebApp.get("/Info?id=PatientDto:1", cookie).text();
		assertEquals(true, xml.contains("<tree id=\"PatientDto:1\">"));
		assertEquals(true, xml.contains("<item text=\"Study: 2020-05-17 10:00:00.0 CT\" id=\"StudyDto:1\""));
		assertEquals("SeriesDto:1", ids("id=StudyDto:1"));
		// A series lists its instances before its file location.
		assertEquals("InstanceDto:1 InstanceDto:2 FileLocationDto:1", ids("id=SeriesDto:1"));
	}
}
