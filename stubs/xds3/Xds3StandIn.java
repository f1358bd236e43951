/*
 * Stand-in for the XDS3 registry and repository web app: it is not a registry.
 * Mapped at /XDS3/registry and /XDS3/repository: a DELETE with initdb=createdb or
 * initdb=dropdb answers 200, any other DELETE 400; a SOAP POST is answered with a
 * SOAP message whose body holds <RegistryResponse status="Success"/>.
 */
package xds3;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPMessage;

public class Xds3StandIn extends HttpServlet {

	protected void doDelete(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String initdb = request.getParameter("initdb");
		if ("createdb".equals(initdb) || "dropdb".equals(initdb)) {
			response.setStatus(HttpServletResponse.SC_OK);
		} else {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "initdb must be createdb or dropdb");
		}
	}

	/**
	 * The request body is never read, so every POST, whatever it holds, gets the same Success
	 * answer, unlike a real registry that processes the submission.
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		try {
			SOAPMessage answer = MessageFactory.newInstance().createMessage();
			answer.getSOAPBody().addChildElement("RegistryResponse").setAttribute("status", "Success");
			response.setContentType("text/xml; charset=utf-8");
			answer.writeTo(response.getOutputStream());
		} catch (Exception ex) {
			throw new IOException(ex);
		}
	}
}
