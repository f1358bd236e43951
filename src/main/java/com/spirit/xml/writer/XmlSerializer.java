/*
 * Serializes a DOM element through an identity Transformer created on each call, using the
 * encoding given at construction. The output stream is not closed.
 */
package com.spirit.xml.writer;

import java.io.OutputStream;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

/**
 * Writes a DOM element and its subtree as XML text, without an XML declaration.
 */
public class XmlSerializer {

	private String encoding;

	public XmlSerializer(String encoding) {
		this.encoding = encoding;
	}

	public void serialize(Element element, OutputStream out) throws Exception {
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		// The encoding decides how the transformer turns characters into the bytes written to out.
		t.setOutputProperty(OutputKeys.ENCODING, encoding);
		t.transform(new DOMSource(element), new StreamResult(out));
	}
}
