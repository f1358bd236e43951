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
	}

	/** The ids of the tree's items. */
	private String ids(String query) throws Exception {
		return WebApp.all("<item text=\"[^\"]*\" id=\"([^\"]*)\"", WebApp.get("/Info?" + query, cookie).text());
	}

	@Test
	public void searchesPatientsByNameAndId() throws Exception {
		String xml = WebApp.get("/Info?ln=Doe", cookie).text();
		assertEquals(true, xml.contains("<tree id=\"0\">"));
		assertEquals(true, xml.contains("<item text=\"Patient: Doe John 1970-01-02 00:00:00.0 P1\" id=\"PatientDto:1\" open=\"0\""));
		assertEquals("PatientDto:2", ids("fn=Jane"));
		assertEquals("PatientDto:1", ids("patid=P1&ln=Doe"));
		assertEquals("", ids("patid=P1&ln=Roe"));
		assertEquals("", ids(""));
	}

	@Test
	public void searchesByStudyModalityAndDate() throws Exception {
		assertEquals("PatientDto:2", ids("mod=MR"));
		assertEquals("PatientDto:1", ids("stdate=2020&stdatecomp=eq"));
		assertEquals("PatientDto:1", ids("stdate=202005&stdatecomp=eq"));
		assertEquals("", ids("stdate=20200518&stdatecomp=eq"));
		assertEquals("PatientDto:2", ids("stdate=2021&stdatecomp=gt"));
		assertEquals("PatientDto:1", ids("stdate=2021&stdatecomp=lt"));
		assertEquals("PatientDto:1 PatientDto:2", ids("stdate=2020&stdatecomp=gt"));
	}

	@Test
	public void expandingAnIdListsItsChildren() throws Exception {
		String xml = WebApp.get("/Info?id=PatientDto:1", cookie).text();
		assertEquals(true, xml.contains("<tree id=\"PatientDto:1\">"));
		assertEquals(true, xml.contains("<item text=\"Study: 2020-05-17 10:00:00.0 CT\" id=\"StudyDto:1\""));
		assertEquals("SeriesDto:1", ids("id=StudyDto:1"));
		assertEquals("InstanceDto:1 InstanceDto:2 FileLocationDto:1", ids("id=SeriesDto:1"));
	}
}
