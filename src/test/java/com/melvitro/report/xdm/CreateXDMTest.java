/*
 * Drives CreateXDM end to end. It creates a submission set, adds four documents of different kinds
 * (plain text, a CDA that wraps a Base64 PDF, a CCR record and a multipart MIME body), and writes
 * the media to a temporary folder. It then checks INDEX.HTM, METADATA.XML and the rendered files
 * on disk before zipping the folder with ZipCreator. The add helper builds each ExtrinsicObject
 * and its HasMember Association from the same number n, so the document id, the title and the
 * association target agree. A second test checks that UriRes resolves stylesheet resources into
 * the web/xsl/img folder.
 */
package com.melvitro.report.xdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melvitro.WebApp;
import com.melvitro.report.util.ZipCreator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.stream.StreamSource;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CreateXDMTest {

	private static final String RIM = "urn:oasis:names:tc:ebxml-regrep:rim:xsd:2.1";

	private Element xml(String s) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		return f.newDocumentBuilder().parse(new ByteArrayInputStream(s.getBytes())).getDocumentElement();
	}

	/**
	 * Every document gets the same three-value URI slot and the same patient slot, so the checks
	 * on METADATA.XML show what the writer makes of them. format becomes the classification's
	 * nodeRepresentation, and only document 2 sets a non-empty one.
	 */
	private void add(CreateXDM xdm, Object sub, int n, String mime, String format, String data) throws Exception {
		Element eo = xml("<ExtrinsicObject xmlns='" + RIM + "' id='D" + n + "' mimeType='" + mime + "'>"
				+ "<Name><LocalizedString value='Title " + n + "'/></Name><Slot name='URI'><ValueList><Value>1|x</Value><Value>2|y</Value><Value>3|z</Value></ValueList></Slot>"
				+ "<Slot name='sourcePatientInfo'><ValueList><Value>PID-3|P1</Value><Value>PID-5|Doe^John</Value></ValueList></Slot>"
				+ "<Classification classificationScheme='urn:uuid:a09d5840-386c-46f2-b5ad-9c3699a4309d' nodeRepresentation='" + format
				+ "'/></ExtrinsicObject>");
		Element assoc = xml("<Association xmlns='" + RIM + "' associationType='HasMember' sourceObject='SS' targetObject='D" + n + "'/>");
		// The four trailing strings reappear after 'Patient:' in INDEX.HTM, space-separated and in
		// this order.
		xdm.addDocument(sub, eo, assoc, data.getBytes(), "Doe", "John", "M", "19700102");
	}

	@Test
	public void writesTheMediaWithEveryLinkAndUriLeadingToAFile() throws Exception {
		CreateXDM xdm = new CreateXDM();
		Object sub = xdm.createSubSet(xml("<RegistryPackage xmlns='" + RIM + "' id='SS'/>"));
		add(xdm, sub, 1, "text/plain", "", "plain text");
		// The PDF bytes are embedded as Base64 in the CDA's nonXMLBody, and the test later expects
		// them decoded unchanged in PDF2.pdf.
		String pdf = Base64.getMimeEncoder().encodeToString("%PDF-1.4 scan".getBytes());
		add(xdm, sub, 2, "text/xml", "urn:ihe:iti:xds-sd:PDF/IHE 1.x", "<ClinicalDocument xmlns='urn:hl7-org:v3'><title>Scan</title>"
				+ "<recordTarget><patientRole><patient><name><given>John</given><family>Doe</family></name></patient></patientRole>"
				+ "</recordTarget><component><nonXMLBody><text mediaType='application/pdf' representation='B64'>" + pdf
				+ "</text></nonXMLBody></component></ClinicalDocument>");
		add(xdm, sub, 3, "application/x-ccr+xml", "", "<ContinuityOfCareRecord xmlns='urn:astm-org:CCR'><Patient><ActorID>A1</ActorID>"
				+ "</Patient><Body><Problems><Problem><Description><Text>Flu</Text></Description></Problem></Problems></Body><Actors>"
				+ "<Actor><ActorObjectID>A1</ActorObjectID><Person><Name><CurrentName><Given>John</Given><Family>Doe</Family></CurrentName>"
				+ "</Name></Person></Actor></Actors></ContinuityOfCareRecord>");
		// The body holds two parts separated by boundary b1: a text part and a PDF part, followed
		// by the closing --b1-- marker.
		add(xdm, sub, 4, "multipart/related", "", "Content-Type: multipart/related; boundary=\"b1\"\r\n\r\n--b1\r\n"
				+ "Content-Type: text/plain\r\n\r\npart one\r\n--b1\r\nContent-Type: application/pdf\r\n\r\n%PDF-1.4\r\n--b1--\r\n");
		File mnt = Files.createTempDirectory("xdm").toFile();
		xdm.writeToFile(mnt.getPath());

		String index = new String(Files.readAllBytes(new File(mnt, "INDEX.HTM").toPath()));
		// The href values are collected from INDEX.HTM and split on spaces, so this check relies
		// on no link containing a space.
		List links = Arrays.asList(WebApp.all("href=\"([^\"]+)\"", index).split(" "));
		// Four documents yield six links, so some documents produce more than one linked file.
		assertEquals(6, links.size());
		// Each link, taken relative to the media root, must name a file that exists.
		for (int i = 0; i < links.size(); i++) assertTrue((String) links.get(i), new File(mnt, (String) links.get(i)).isFile());
		assertTrue(index, index.contains("<h3>Title 4</h3>") && index.contains("Patient: Doe John M 19700102"));

		// The documents of the single submission set are written under IHE_XDM/SUBSET1, next to
		// its METADATA.XML.
		File subset = new File(mnt, "IHE_XDM/SUBSET1");
		NodeList slots = xml(new String(Files.readAllBytes(new File(subset, "METADATA.XML").toPath()))).getElementsByTagNameNS(RIM, "Slot");
		int uris = 0;
		for (int i = 0; i < slots.getLength(); i++) {
			Element slot = (Element) slots.item(i);
			if (!"URI".equals(slot.getAttribute("name"))) continue;
			// Each URI slot held three numbered values on input, and it must now hold exactly one
			// value that names a file in the subset folder.
			assertEquals(1, slot.getElementsByTagNameNS(RIM, "Value").getLength());
			String uri = slot.getElementsByTagNameNS(RIM, "Value").item(0).getTextContent();
			assertTrue(uri, new File(subset, uri).isFile());
			uris++;
		}
		// Four URI slots are expected, one per document.
		assertEquals(4, uris);
		// File names combine a kind with the document number n: document 2 yields PDF2.pdf and
		// CDA2.html, and document 3 yields CDA3.html.
		assertEquals("%PDF-1.4 scan", new String(Files.readAllBytes(new File(subset, "PDF2.pdf").toPath())));
		String cda = new String(Files.readAllBytes(new File(subset, "CDA2.html").toPath()));
		// The rendered CDA must show the title as a heading and the patient as given name then
		// family name, the reverse of the order on the Patient line of INDEX.HTM.
		assertTrue(cda, cda.contains("<h1>Scan</h1>") && cda.contains("John Doe"));
		assertTrue(new String(Files.readAllBytes(new File(subset, "CDA3.html").toPath())).contains("<div>Flu</div>"));

		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		// zipAndDeleteSource also removes mnt, so the temporary media folder does not outlive the
		// test.
		new ZipCreator(mnt.getPath()).zipAndDeleteSource(zip);
		ArrayList names = new ArrayList();
		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.toByteArray()));
		for (ZipEntry e; (e = in.getNextEntry()) != null;) names.add(e.getName());
		// Besides the linked files, the archive must hold the index, README.TXT, the logo resource
		// and the subset metadata, all with paths relative to mnt.
		assertTrue(names.toString(), names.containsAll(links) && names.contains("INDEX.HTM") && names.contains("README.TXT")
				&& names.contains("res/logo2.jpg") && names.contains("IHE_XDM/SUBSET1/METADATA.XML"));
	}

	@Test
	public void stylesheetImagesAreFoundInTheImgFolder() throws Exception {
		// The base argument is null, and the check covers only that the system id ends in the
		// image folder path.
		StreamSource s = (StreamSource) new UriRes().resolve("pic.txt", null);
		assertTrue(s.getSystemId(), s.getSystemId().endsWith("web/xsl/img/pic.txt"));
	}
}
