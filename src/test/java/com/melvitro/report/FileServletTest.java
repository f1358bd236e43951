/*
 * Tests the FileServlet, which lists the frames of a series or instance at locations where the
 * files exist, renders a frame as a JPEG, and dumps a DICOM file's elements as XML. The archive
 * tree and its folder are built once for the class. Test files are written into that folder
 * because files elsewhere are refused. Images are checked by their gray levels after the JPEG is
 * decoded, with loose bounds because JPEG is lossy.
 */
package com.melvitro.report;

import static com.melvitro.Dicom.EXPLICIT;
import static com.melvitro.Dicom.IMPLICIT;
import static com.melvitro.Dicom.el;
import static com.melvitro.Dicom.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melvitro.Dicom;
import com.melvitro.WebApp;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

public class FileServletTest {

	private static String cookie;
	private static File folder;

	@BeforeClass
	public static void setUp() throws Exception {
		cookie = WebApp.login();
		folder = Files.createTempDirectory("series").toFile();
		WebApp.archiveTree(cookie, folder);
	}

	/**
	 * Writes into the archive folder, the only place from which the servlet accepts files.
	 */
	private File write(String name, byte[] data) throws Exception {
		File f = new File(folder, name);
		Files.write(f.toPath(), data);
		return f;
	}

	/**
	 * Asks for the given frame index of file f with w and h as the requested size, requires a JPEG
	 * answer and decodes it.
	 */
	private BufferedImage image(File f, int w, int h, int index) throws Exception {
		WebApp.Response r = WebApp.get("/FileServlet?action=IMAGE&url=" + URLEncoder.encode(f.getPath(), "UTF-8")
				+ "&w=" + w + "&h=" + h + "&index=" + index, cookie);
		assertEquals("image/jpeg", r.contentType);
		return ImageIO.read(new ByteArrayInputStream(r.body));
	}

	/**
	 * The low byte of the RGB value is the blue channel, which equals the gray level in a gray
	 * image.
	 */
	private int gray(BufferedImage bi, int x, int y) {
		return bi.getRGB(x, y) & 0xFF;
	}

	@Test
	public void selectListsEachFrameAtALocationWhereTheFileExists() throws Exception {
		// a location tried first whose folder lacks the files
		WebApp.insert(cookie, "FileLocationDto", "1=1", "2=/no/such/folder", "3=1.2.840.10008.1.2.1");
		// Location 1 changes syntax too. After field 20 of instance 2 is set to 2, the expected
		// list shows that instance twice, with index 0 and index 1.
		WebApp.get("/DtoForm?action=UPDATE&dto=FileLocationDto&0=1&3=1.2.840.10008.1.2", cookie);
		WebApp.get("/DtoForm?action=UPDATE&dto=InstanceDto&0=2&20=2", cookie);
		String xml = WebApp.get("/FileServlet?action=SELECT&id=SeriesDto:1", cookie).text();
		// Every listed url lies in the real folder, never in /no/such/folder.
		String url = new File(folder, "1.2.3.1.1.").getAbsolutePath();
		String rest = "\" sty=\"1.2.3.1\" ser=\"1.2.3.1.1\"></item>\n";
		assertEquals("<?xml version=\"1.0\"?>\n<root pk=\"1\">\n"
				+ "<item id=\"1.2.3.1.1.1\" url=\"" + url + "1\" index=\"0" + rest
				+ "<item id=\"1.2.3.1.1.2\" url=\"" + url + "2\" index=\"0" + rest
				+ "<item id=\"1.2.3.1.1.2\" url=\"" + url + "2\" index=\"1" + rest + "</root>\n", xml);
		xml = WebApp.get("/FileServlet?action=SELECT&id=InstanceDto:1", cookie).text();
		assertTrue(xml, xml.contains("<root pk=\"1\">\n<item id=\"1.2.3.1.1.1\" url=\"" + url + "1\" index=\"0" + rest + "</root>"));
		// The id value is echoed, escaped, into the pk attribute even though it is not a number.
		xml = WebApp.get("/FileServlet?action=SELECT&id=SeriesDto:" + URLEncoder.encode("1\"<", "UTF-8"), cookie).text();
		assertTrue(xml, xml.contains("<root pk=\"1&quot;&lt;\">"));
	}

	@Test
	public void imageOf8BitFramesUsesEachFramesRangeAndSubsamples() throws Exception {
		// Frame 0 rises from 0 to 150 and frame 1 falls from 150 to 0, 16 pixels each.
		int[] px = new int[32];
		for (int i = 0; i < 16; i++) {
			px[i] = i * 10;
			px[16 + i] = 150 - i * 10;
		}
		File f = write("mf.dcm", Dicom.image(EXPLICIT, 4, 4, 8, "MONOCHROME2", 2, px));
		BufferedImage bi = image(f, 4, 4, 0);
		assertEquals(4, bi.getWidth());
		// Dark at the frame's minimum and bright at its maximum of 150 shows that the frame's own
		// range is stretched to the full gray scale.
		assertTrue(gray(bi, 0, 0) < 40 && gray(bi, 3, 3) > 215);
		// Asking for 2 by 2 subsamples the 4 by 4 frame.
		bi = image(f, 2, 2, 1);
		assertEquals(2, bi.getWidth());
		assertEquals(2, bi.getHeight());
		// frame 1 runs the other way
		assertTrue(gray(bi, 0, 0) > gray(bi, 1, 1) + 60);
		// MONOCHROME1 inverts the scale, so the value 0 at (0,0) turns bright.
		f = write("m1.dcm", Dicom.image(EXPLICIT, 4, 4, 8, "MONOCHROME1", 1, px));
		assertTrue(gray(image(f, 4, 4, 0), 0, 0) > 215);
	}

	@Test
	public void imageOf16BitSignedUsesTheWindow() throws Exception {
		int[] px = new int[16];
		// Half the pixels are -1000 and half are 1000, with 0 at index 5, which is (1,1) in a grid
		// 4 wide.
		for (int i = 0; i < 16; i++) px[i] = i < 8 ? -1000 : 1000;
		px[5] = 0;
		File f = write("ct.dcm", Dicom.image(IMPLICIT, 4, 4, 16, "MONOCHROME2", 1, px,
				el(false, 0x00281050, "DS", text("0")), el(false, 0x00281051, "DS", text("200"))));
		// The window elements, set to 0 and 200, put -1000 below and 1000 above the window, so
		// those map to black and white and 0 maps to about mid-gray. These assertions hold only if
		// the 8 by 8 request leaves the 4 by 4 frame at its own size.
		BufferedImage bi = image(f, 8, 8, 0);
		assertTrue(gray(bi, 0, 0) < 40 && gray(bi, 3, 3) > 215);
		assertTrue(Math.abs(gray(bi, 1, 1) - 128) < 40);
	}

	@Test
	public void aCompressedFileGivesTheError() throws Exception {
		// The servlet answers with an XML error naming the syntax instead of an image.
		File f = write("jpeg.dcm", Dicom.image("1.2.840.10008.1.2.4.70", 4, 4, 8, "MONOCHROME2", 1, new int[16]));
		String xml = WebApp.get("/FileServlet?action=IMAGE&url=" + URLEncoder.encode(f.getPath(), "UTF-8"), cookie).text();
		assertTrue(xml, xml.contains("<result mess=\"compressed transfer syntax not supported: 1.2.840.10008.1.2.4.70\">"));
	}

	@Test
	public void filesOutsideTheArchiveFoldersAreRefused() throws Exception {
		File other = Files.createTempDirectory("other").toFile();
		// The ../ step leaves the archive folder for a sibling temporary folder; the < and " in
		// the name check escaping in the error.
		File f = new File(folder, "../" + other.getName() + "/a<\"b.dcm");
		Files.write(f.toPath(), Dicom.image(EXPLICIT, 4, 4, 8, "MONOCHROME2", 1, new int[16]));
		// The message repeats the path as given, ../ included, escaped for XML.
		String mess = "<result mess=\"File is not in the archive: " + f.getPath().replace("<", "&lt;").replace("\"", "&quot;") + "\">";
		String[] actions = { "DUMP", "IMAGE" };
		for (int i = 0; i < actions.length; i++) {
			String xml = WebApp.get("/FileServlet?action=" + actions[i] + "&url=" + URLEncoder.encode(f.getPath(), "UTF-8"), cookie).text();
			assertTrue(xml, xml.contains(mess));
		}
	}

	@Test
	public void dumpListsMetaAndDataSetWithNestedItems() throws Exception {
		byte[] code = el(false, 0x00080100, "SH", text("T-A0100"));
		// The file holds a sequence with one item, sequences nested two deep, a private element, a
		// name and pixel data.
		File f = write("dump.dcm", Dicom.file(IMPLICIT, el(false, 0x00081032, "SQ", Dicom.item(code)), Dicom.sq(false, 0x00081140,
				Dicom.sq(false, 0x00081032, code)), el(false, 0x00090010, "LO", text("x")), el(false, 0x00100010, "PN", text("Doe^John")),
				el(false, 0x7FE00010, "OW", new byte[2])));
		String xml = WebApp.get("/FileServlet?action=DUMP&url=" + URLEncoder.encode(f.getPath(), "UTF-8"), cookie).text();
		// Sequence depth shows as one &gt; per level. The private element is named unknown, with
		// vr UN and its value as hex bytes. Pixel data is left out of the list.
		assertEquals("<?xml version=\"1.0\"?>\n<root id=\"1\">\n"
				+ "<item tag=\"(0002,0000)\" name=\"File Meta Information Group Length\" val=\"40\" vr=\"UL\"></item>\n"
				+ "<item tag=\"(0002,0001)\" name=\"File Meta Information Version\" val=\"00\\01\" vr=\"OB\"></item>\n"
				+ "<item tag=\"(0002,0010)\" name=\"Transfer Syntax UID\" val=\"1.2.840.10008.1.2\" vr=\"UI\"></item>\n"
				+ "<item tag=\"(0008,1032)\" name=\"Procedure Code Sequence\" val=\"\" vr=\"SQ\"></item>\n"
				+ "<item tag=\"&gt;(0008,0100)\" name=\"Code Value\" val=\"T-A0100\" vr=\"SH\"></item>\n"
				+ "<item tag=\"(0008,1140)\" name=\"Referenced Image Sequence\" val=\"\" vr=\"SQ\"></item>\n"
				+ "<item tag=\"&gt;(0008,1032)\" name=\"Procedure Code Sequence\" val=\"\" vr=\"SQ\"></item>\n"
				+ "<item tag=\"&gt;&gt;(0008,0100)\" name=\"Code Value\" val=\"T-A0100\" vr=\"SH\"></item>\n"
				+ "<item tag=\"(0009,0010)\" name=\"unknown\" val=\"78\\20\" vr=\"UN\"></item>\n"
				+ "<item tag=\"(0010,0010)\" name=\"Patient&apos;s Name\" val=\"Doe^John\" vr=\"PN\"></item>\n</root>\n", xml);
		// 200 zero bytes exceed the 128-byte preamble plus the 4 prefix bytes, so the refusal
		// concerns the missing DICM prefix, not a short file.
		f = write("plain.txt", new byte[200]);
		xml = WebApp.get("/FileServlet?action=DUMP&url=" + URLEncoder.encode(f.getPath(), "UTF-8"), cookie).text();
		assertTrue(xml, xml.contains("<result mess=\"not a DICOM file: no DICM prefix\">"));
	}
}
