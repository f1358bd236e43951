/*
 * Tests the DtoForm servlet's select, update, delete and download actions, plus the thread safety
 * of DtoToHtml.convertToPrint. Before every test, WebApp.archiveTree rebuilds the archive tree in
 * a fresh temporary folder. Selected rows come back as XML items that give each field's label,
 * index and value, and whether it is disabled.
 */
package com.melvitro.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melvitro.WebApp;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;

public class DtoFormTest {

	private String cookie;
	private File folder;

	@Before
	public void setUp() throws Exception {
		cookie = WebApp.login();
		folder = Files.createTempDirectory("series").toFile();
		WebApp.archiveTree(cookie, folder);
	}

	@Test
	public void insertThenSelectShowsTheRowsForm() throws Exception {
		assertTrue(WebApp.insert(cookie, "ForwardDto", "9=FG-Archive").contains("<result mess=\"Success\">"));
		String xml = WebApp.get("/DtoForm?action=SELECT&id=PatientDto:1", cookie).text();
		assertTrue(xml, xml.contains("<basedto id=\"PatientDto\">"));
		// The key field is disabled and plain fields are editable; the date label carries its
		// format.
		assertTrue(xml, xml.contains("<item text=\"Pk\" id=\"0\" value=\"1\" dis=\"true\"></item>"));
		assertTrue(xml, xml.contains("<item text=\"LastName\" id=\"1\" value=\"Doe\" dis=\"false\"></item>"));
		assertTrue(xml, xml.contains("<item text=\"BirthDate(yyyy-MM-dd HH:mm:ss.S) \" id=\"7\" value=\"1970-01-02 00:00:00.0\""));
		xml = WebApp.get("/DtoForm?action=SELECT&id=InstanceDto:2", cookie).text();
		assertTrue(xml, xml.contains("<item text=\"SeriesFk\" id=\"1\" value=\"1\" dis=\"true\"></item>"));
		assertTrue(xml, xml.contains("value=\"1.2.3.1.1.2\""));
	}

	@Test
	public void updateChangesTheSentFieldsAndKeepsTheRest() throws Exception {
		// Only field 2 is sent with key 0, and fields 1 and 6 keep their values.
		WebApp.get("/DtoForm?action=UPDATE&dto=PatientDto&0=1&2=Johnny", cookie);
		String xml = WebApp.get("/DtoForm?action=SELECT&id=PatientDto:1", cookie).text();
		assertTrue(xml, xml.contains("value=\"Johnny\""));
		assertTrue(xml, xml.contains("value=\"Doe\""));
		assertTrue(xml, xml.contains("value=\"P1\""));
	}

	@Test
	public void deleteOfAPatientRemovesItsTreeAndFiles() throws Exception {
		String text = WebApp.get("/DtoForm?action=DELETE&dto=PatientDto&0=1", cookie).text();
		assertTrue(text, text.contains("<result mess=\"Success\">"));
		// Deleting the patient removes its whole tree of study, series, location and instances,
		// along with the instance files in the folder; study 2 stays.
		String[] gone = { "PatientDto:1", "StudyDto:1", "SeriesDto:1", "FileLocationDto:1", "InstanceDto:1", "InstanceDto:2" };
		for (int i = 0; i < gone.length; i++) {
			assertFalse(gone[i], WebApp.get("/DtoForm?action=SELECT&id=" + gone[i], cookie).text().contains("<basedto"));
		}
		assertFalse(new File(folder, "1.2.3.1.1.1").exists());
		assertFalse(new File(folder, "1.2.3.1.1.2").exists());
		assertTrue(WebApp.get("/DtoForm?action=SELECT&id=StudyDto:2", cookie).text().contains("value=\"1.2.3.2\""));
	}

	@Test
	public void datesFormatRightFromManyThreadsAtOnce() throws Exception {
		final String[] wrong = new String[1];
		Thread[] threads = new Thread[4];
		for (int t = 0; t < threads.length; t++) {
			// Each thread steps by a different number of days plus one millisecond, so the threads
			// format different dates at once. With t = 3 the step is 345600001 ms, and 20000 steps
			// span about 219 years.
			final long step = 86400000L * (t + 1) + 1;
			threads[t] = new Thread(() -> {
				// A SimpleDateFormat owned by each thread is the reference; convertToPrint is
				// called from all four threads and must match it every time.
				SimpleDateFormat own = new SimpleDateFormat(DtoForm.DateTimeFormat);
				for (int i = 0; i < 20000; i++) {
					Date d = new Date(step * i);
					if (!own.format(d).equals(DtoToHtml.convertToPrint(d))) wrong[0] = own.format(d);
				}
			});
			threads[t].start();
		}
		for (int t = 0; t < threads.length; t++) threads[t].join();
		// Any mismatch is kept in wrong[0]; join makes the threads' writes visible here.
		assertEquals(null, wrong[0]);
	}

	@Test
	public void downloadStreamsTheInstanceFile() throws Exception {
		// Fields 0, 1 and 19 give the instance's key, series and UID; the body is the content the
		// tree wrote into that instance's file.
		WebApp.Response r = WebApp.get("/DtoForm?action=DOWNLOAD&dto=InstanceDto&0=2&1=1&19=1.2.3.1.1.2", cookie);
		assertEquals("application/dcm", r.contentType);
		assertEquals("file 2", r.text());
	}
}
