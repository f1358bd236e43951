/*
 * Exercises the StoreContainer servlet in the in-process web app without a login cookie. The init
 * request must list Store1 in its XML. A load request must return a JPEG of exactly the asked
 * width and height, and an unknown key must give status 500.
 */
package com.melvitro.DiskInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melvitro.WebApp;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

public class StoreContainerTest {

	@Test
	public void listsTheConfiguredContainers() throws Exception {
		String xml = WebApp.get("/StoreContainer?type=initStoreContainer", null).text();
		assertTrue(xml, xml.contains("<StoreContainer id=\"StoreContainer\">"));
		assertTrue(xml, xml.contains("<item text=\"Store1\" value=\"Store1\"></item>"));
	}

	@Test
	public void drawsTheContainerDiskAsJpegOfTheAskedSize() throws Exception {
		WebApp.Response r = WebApp.get("/StoreContainer?type=loadStoreContainer&containerKey=Store1&w=200&h=60", null);
		assertEquals("image/jpeg", r.contentType);
		// Decoding the body shows it is a readable image, not only one labelled as JPEG.
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(r.body));
		assertEquals(200, img.getWidth());
		assertEquals(60, img.getHeight());
	}

	@Test
	public void anUnknownContainerGivesAnError() throws Exception {
		WebApp.Response r = WebApp.get("/StoreContainer?type=loadStoreContainer&containerKey=Nope&w=200&h=60", null);
		assertEquals(500, r.status);
	}
}
