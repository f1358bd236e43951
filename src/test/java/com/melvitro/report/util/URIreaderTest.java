/*
 * Builds namespace-aware Slot elements that declare both registry namespaces, prefix a for the 2.1
 * RIM and b for 3.0, and checks how URIreader reads their Value text. Values are joined in order
 * after dropping the part up to the first bar, 2.1 values are preferred over 3.0 ones, and readURI
 * accepts only slots named uri or Long-URI.
 */
package com.melvitro.report.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;

public class URIreaderTest {

	private static final String V2 = "urn:oasis:names:tc:ebxml-regrep:rim:xsd:2.1";
	private static final String V3 = "urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0";

	/**
	 * Wraps the given child markup in a Slot root whose name attribute is name, and returns the
	 * parsed document element so that tests can pass it straight to URIreader.
	 */
	private Element slot(String name, String values) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		String xml = "<Slot xmlns:a=\"" + V2 + "\" xmlns:b=\"" + V3 + "\" name=\"" + name + "\">" + values + "</Slot>";
		return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes())).getDocumentElement();
	}

	@Test
	public void readValueJoinsValuesCutAtTheFirstBar() throws Exception {
		Element s = slot("x", "<a:ValueList><a:Value>1|a|b</a:Value><a:Value>c</a:Value></a:ValueList>");
		// '1|a|b' loses only '1|', which keeps 'a|b', and 'c' has no bar so it is kept whole:
		// 'a|b' + 'c' gives 'a|bc'.
		assertEquals("a|bc", URIreader.readValue(s));
	}

	@Test
	public void v2ValuesWinOverV3AndV3IsReadWhenAlone() throws Exception {
		// The 3.0 value comes first in the markup, yet the 2.1 value is returned, so the choice
		// goes by namespace and not by order.
		assertEquals("two", URIreader.readValue(slot("x", "<b:Value>three</b:Value><a:Value>two</a:Value>")));
		assertEquals("three", URIreader.readValue(slot("x", "<b:Value>three</b:Value>")));
	}

	@Test
	public void readUriTakesUriAndLongUriSlotsOnly() throws Exception {
		assertEquals("doc.pdf", URIreader.readURI(slot("uri", "<b:Value>1|doc.pdf</b:Value>")));
		assertEquals("http://h/x", URIreader.readURI(slot("Long-URI", "<b:Value>http://h/x</b:Value>")));
		try {
			// hash is not an accepted slot name, so readURI throws with that name in its message.
			URIreader.readURI(slot("hash", "<b:Value>x</b:Value>"));
			fail();
		} catch (Exception ex) {
			assertEquals("readURI Error wrong slot name:hash", ex.getMessage());
		}
	}

	@Test
	public void anEmptyValueAddsNothing() throws Exception {
		// The empty Value adds nothing, and 'a|b' loses 'a|', which leaves 'b'.
		assertEquals("b", URIreader.readValue(slot("x", "<a:Value/><a:Value>a|b</a:Value>")));
	}
}
