/*
 * Exercises Xds2Soap over HTTP and on parsed XML. A query containing a non-ASCII name is posted to
 * /XDS3/registry on WebApp.port() and must come back with status Success. A short-lived local
 * server that answers Failure must make SoapRequest throw. A third test parses a RegistryResponse
 * directly, checks the lookup helpers getValues, getElement and getValue, and checks that Assoc
 * reads an association's attributes and its SubmissionSetStatus slot.
 */
package com.melvitro.report.xds2.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.melvitro.WebApp;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.SOAPBody;

import org.junit.Test;
import org.w3c.dom.Element;

public class Xds2SoapTest {

	// with a name that is not ASCII
	private static final String QUERY = "<AdhocQueryRequest><SQLQuery>SELECT 'Lefèvre'</SQLQuery></AdhocQueryRequest>";

	@Test
	public void soapRequestToTheStandInReturnsTheBody() throws Exception {
		SOAPBody body = new Xds2Soap().SoapRequest(new StringBuffer(QUERY), "http://localhost:" + WebApp.port() + "/XDS3/registry");
		assertEquals("Success", new Xds2Soap().getValue(body, "RegistryResponse", "status"));
	}

	@Test
	public void aResponseNotSuccessThrows() throws Exception {
		// Port 0 lets the system choose a free port, and the port actually used is read back from
		// getAddress when the URL is built.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", ex -> {
			byte[] b = ("<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>"
					+ "<RegistryResponse status=\"Failure\"/></S:Body></S:Envelope>").getBytes();
			// The reply is a SOAP 1.1 envelope, sent as text/xml, whose RegistryResponse has the
			// status Failure.
			ex.getResponseHeaders().add("Content-Type", "text/xml");
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		server.start();
		try {
			new Xds2Soap().SoapRequest(new StringBuffer(QUERY), "http://localhost:" + server.getAddress().getPort() + "/");
			fail();
		} catch (Exception ex) {
			assertEquals("RegistryResponse Status:Failure", ex.getMessage());
		} finally {
			// stop(0) shuts the server down without waiting, whether or not the request threw.
			server.stop(0);
		}
	}

	@Test
	public void readsValuesElementsAndAssociationsOfAResponse() throws Exception {
		String xml = "<RegistryResponse status=\"Success\" xmlns:rim=\"urn:oasis:names:tc:ebxml-regrep:rim:xsd:2.1\">"
				+ "<rim:ExtrinsicObject id=\"D1\" mimeType=\"text/plain\"/><rim:ExtrinsicObject id=\"D2\" mimeType=\"a&lt;b\"/>"
				+ "<rim:ExtrinsicObject id=\"D3\" mimeType=\"text/plain\"/>"
				+ "<rim:Association id=\"A1\" associationType=\"HasMember\" sourceObject=\"SS1\" targetObject=\"D1\">"
				+ "<rim:Slot name=\"SubmissionSetStatus\"><rim:ValueList><rim:Value>Original</rim:Value></rim:ValueList></rim:Slot>"
				+ "</rim:Association></RegistryResponse>";
		// The factory is not namespace-aware, so elements are matched by their literal prefixed
		// names such as rim:ExtrinsicObject.
		Element body = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes())).getDocumentElement();
		Xds2Soap soap = new Xds2Soap();
		// Three elements give only two values, because the repeated text/plain is kept once. The
		// parser turns the attribute into 'a<b', so the returned 'a&lt;b' shows that getValues
		// escapes values again.
		assertEquals(Arrays.asList("text/plain", "a&lt;b"), soap.getValues(body, "rim:ExtrinsicObject", new String[] { "mimeType" }));
		// The array lists values to leave out, so both text/plain values are skipped.
		assertEquals(Arrays.asList("a&lt;b"), soap.getValues(body, "rim:ExtrinsicObject", "mimeType", new String[] { "text/plain" }));
		assertEquals("[D1, D2, D3]", soap.getElement(body, "rim:ExtrinsicObject", "id").keySet().toString());
		// Here the array lists ids to exclude, so D2 is dropped from the keys.
		assertEquals("[D1, D3]", soap.getElement(body, "rim:ExtrinsicObject", "id", new String[] { "D2" }).keySet().toString());
		try {
			// Three matching elements are present, yet getValue throws 'Can't find Value', so it
			// does not simply take the first match.
			soap.getValue(body, "rim:ExtrinsicObject", "id");
			fail();
		} catch (Exception ex) {
			assertEquals("Can't find Value for rim:ExtrinsicObject.id", ex.getMessage());
		}
		// Assoc takes the type, source, target and id from the Association's attributes, and
		// SubmissionSetStatus from the value of its slot.
		Assoc assoc = new Assoc(soap, body);
		assertEquals("HasMember SS1 D1 A1 Original", assoc.associationType + " " + assoc.source + " " + assoc.target + " "
				+ assoc.id + " " + assoc.SubmissionSetStatus);
	}
}
