/*
 * Tests XdsInit, which reads registry and repository URLs from xds_servlet.properties. It takes
 * that file from the folder named by jboss.server.config.url when the property is set, and
 * otherwise uses its shipped settings.
 */
package com.melvitro.report.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class XdsInitTest {

	@Test
	public void theShippedSettingsNameTheStandIn() throws Exception {
		XdsInit init = new XdsInit();
		assertEquals("http://localhost:8080/XDS3/registry", init.getXdsRegUrl().get("Local registry"));
		assertEquals("http://localhost:8080/XDS3/repository", init.getURIforAET("XDS_REPOSITORY"));
	}

	@Test
	public void readsTheFileOfTheConfigUrl() throws Exception {
		File dir = Files.createTempDirectory("xds").toFile();
		Files.write(new File(dir, "xds_servlet.properties").toPath(), ("registry_url_0=Zeta,http://z/reg?a=1&b=2\n"
				+ "registry_url_1=Alpha,http://a/reg\nregistry_url_3=Gap,http://g/reg\nrepuid_1.2=http://r/rep\nempty=\n").getBytes());
		// The property is read in the constructor, so it is cleared right afterwards, and later
		// instances fall back to the shipped settings.
		System.setProperty("jboss.server.config.url", dir.toURI().toString());
		XdsInit init;
		try {
			init = new XdsInit();
		} finally {
			System.clearProperty("jboss.server.config.url");
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		init.writeXdsRegistryUrl(init.getXdsRegUrl(), out);
		// Registries come out sorted by name. Gap is missing because registry_url_2 is absent, and
		// & is written as @_amp;.
		assertEquals("<?xml version=\"1.0\" ?>\n<XdsRegistryUrl id=\"XdsRegistryUrl\">\n"
				+ "<item text=\"Alpha\" value=\"http://a/reg\"></item>\n"
				+ "<item text=\"Zeta\" value=\"http://z/reg?a=1@_amp;b=2\"></item>\n</XdsRegistryUrl>\n", out.toString());
		assertEquals("http://r/rep", init.getURIforRepUID("1.2"));
		// An empty value counts as missing and yields the default.
		assertEquals("def", init.getProperty("empty", "def"));
		assertEquals("def", init.getProperty("missing", "def"));
		try {
			// An unknown AET throws, and the message names the aet_ key that was looked for.
			init.getURIforAET("NONE");
			fail();
		} catch (Exception ex) {
			assertTrue(ex.getMessage(), ex.getMessage().startsWith("Can't find entry (aet_NONE)"));
		}
	}
}
