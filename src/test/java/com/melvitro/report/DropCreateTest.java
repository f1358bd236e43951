/*
 * Exercises the DropCreate servlet, which lists the archive DTOs and XDS with their indices, and
 * creates or drops tables when the name parameter carries the accepted password. Table presence is
 * checked directly through JDBC on DtoConnect.DEFAULT_URL, so these tests rely on the servlet
 * using that same database.
 */
package com.melvitro.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melvitro.WebApp;
import com.melvitro.dto.base.connect.DtoConnect;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.Test;

public class DropCreateTest {

	/**
	 * Looks up the exact name in the database metadata, so the upper-case spelling matters; the
	 * connection is closed even when the lookup throws.
	 */
	private boolean _tableExists(String name) throws Exception {
		Connection c = DriverManager.getConnection(DtoConnect.DEFAULT_URL);
		try {
			ResultSet rs = c.getMetaData().getTables(null, null, name, null);
			return rs.next();
		} finally {
			c.close();
		}
	}

	@Test
	public void initListsTheArchiveDtosAndXds() throws Exception {
		String xml = WebApp.get("/DropCreate?action=INIT", WebApp.login()).text();
		assertTrue(xml, xml.contains("<item name=\"Archive.PatientDto\" index=\"0\"></item>"));
		assertTrue(xml, xml.contains("<item name=\"Archive.InstanceDto\" index=\"19\"></item>"));
		assertTrue(xml, xml.contains("<item name=\"Archive.ForwardDto\" index=\"40\"></item>"));
		// XDS is listed with index -1, apart from the numbered archive dictionaries.
		assertTrue(xml, xml.contains("<item name=\"XDS\" index=\"-1\"></item>"));
	}

	@Test
	public void createAndDropMakeAndRemoveTheNamedTables() throws Exception {
		String cookie = WebApp.login();
		// Each DTO to act on is named as a request parameter set to 1.
		String text = WebApp.get("/DropCreate?action=DROP&name=PASSWORD_PLACEHOLDER&Archive.SeriesDto=1", cookie).text();
		assertTrue(text, text.contains("<result mess=\"Success\">"));
		assertEquals(false, _tableExists("SERIES"));
		text = WebApp.get("/DropCreate?action=CREATE&name=PASSWORD_PLACEHOLDER&Archive.SeriesDto=1", cookie).text();
		assertTrue(text, text.contains("<result mess=\"Success\">"));
		assertEquals(true, _tableExists("SERIES"));
	}

	@Test
	public void xdsCreateAndDropReachTheRegistryAndRepository() throws Exception {
		String cookie = WebApp.login();
		for (String action : new String[] { "CREATE", "DROP" }) {
			String text = WebApp.get("/DropCreate?action=" + action + "&name=PASSWORD_PLACEHOLDER&XDS=1", cookie).text();
			assertTrue(text, text.contains("<result mess=\"Success\">"));
		}
	}

	@Test
	public void aWrongPasswordChangesNothing() throws Exception {
		String cookie = WebApp.login();
		// Creating first ensures that STUDY exists whatever ran before, so the later check shows
		// the wrong-password drop left it in place.
		WebApp.get("/DropCreate?action=CREATE&name=PASSWORD_PLACEHOLDER&Archive.StudyDto=1", cookie);
		String text = WebApp.get("/DropCreate?action=DROP&name=guess&Archive.StudyDto=1", cookie).text();
		assertTrue(text, text.contains("<result mess=\"Wrong Password !\">"));
		assertEquals(true, _tableExists("STUDY"));
	}
}
