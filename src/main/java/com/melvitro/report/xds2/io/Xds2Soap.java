/*
 * Sends an XML registry query inside a SOAP envelope and pulls attribute or text values out of the
 * DOM of the reply. SoapRequest builds and sends the message, then checks the RegistryResponse
 * status through getValue. getValue and the getValues overloads all end in the four-argument
 * getValues, which hands each matching element to _getVal to collect strings or per-element maps.
 * getElement instead indexes whole elements by one attribute. Stored values pass through
 * DtoToHtml.convertToPrint, and notInclValues lists values to skip, compared ignoring case.
 */
package com.melvitro.report.xds2.io;

import com.melvitro.report.DtoToHtml;

import java.io.StringReader;
import java.util.TreeMap;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.Name;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 ** Routines to call the registry via SOAP and read values from its responses.
 **/
public class Xds2Soap {
	
	 public SOAPBody SoapRequest(StringBuffer metadata, String url) throws Exception {
System.out.println ("URL:"+url+" Mess:"+metadata);

		String headervalue = " ";
		
		// load the XML message into a DOM document  
		DocumentBuilderFactory dbFactory =DocumentBuilderFactory.newInstance();
		// With namespace awareness the parsed elements keep their namespace URIs when the document
		// is copied into the SOAP body.
		dbFactory.setNamespaceAware(true);
		// no DOCTYPE, so no external entities can be resolved
		dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		DocumentBuilder builder = dbFactory.newDocumentBuilder();
		Document document = builder.parse(new InputSource(new StringReader(metadata.toString())));

		MessageFactory messageFactory = MessageFactory.newInstance();
		SOAPMessage message = messageFactory.createMessage();

		// Get SOAP part of the message. 
		SOAPEnvelope envelope = message.getSOAPPart().getEnvelope();

		// create a SOAP Header with an empty value
		SOAPHeader soapHeader = envelope.getHeader();
			soapHeader.addTextNode(headervalue); 
		
		SOAPBody soapBody = envelope.getBody();

		// Add the document which contains the SOAP
		// request to the SOAP body.
		soapBody.addDocument(document);

		// Connect to the server using a SOAPConnection.
		SOAPConnectionFactory connFactory = SOAPConnectionFactory.newInstance();
		SOAPConnection conn = connFactory.createConnection(); 

		// Send the request message and wait for the response.
		SOAPMessage response;
		// The connection is closed in finally, so a failed call still closes it before its
		// exception leaves this method.
		try {
			response = conn.call(message, url);
		} finally {
			// Close the connection to the server.
			conn.close();
		}

		SOAPMessage resultmessage = onMessage(response);

		if (resultmessage.saveRequired()) resultmessage.saveChanges();
		SOAPBody body = resultmessage.getSOAPBody();

		// getValue throws unless exactly one distinct status is found, so a reply without
		// RegistryResponse fails here. Any status other than Success, in any letter case, also
		// becomes an exception, and only then is the body returned.
		String stat = getValue(body, "RegistryResponse", "status");
		
		if (!"Success".equalsIgnoreCase(stat)) {
			throw new Exception("RegistryResponse Status:"+stat);
		}

		return body;
	}

	/**
	 * Returns false when value equals any entry ignoring case; an empty array keeps every value.
	 */
	private boolean _includeValue(String[] notInclValues, String value) {
		for (int i = 0; i < notInclValues.length; i++)
			if (notInclValues[i].equalsIgnoreCase(value)) return false;
		return true;

	}
	
	/**
	 * Non-empty names are read as attributes and an empty name as the first child's node value.
	 * With one name the value is added directly unless an equal string is already in values. With
	 * several names the values go into one TreeMap keyed by name, added only if at least one was
	 * found. Example: itemNames {"id","status"} on an element with only status adds a map holding
	 * just status.
	 */
	private void _getVal(Vector values, Node child, String[] itemNames, String[] notInclValues) {
		TreeMap h = null;
		String value;

		NamedNodeMap map = child.getAttributes();
		
		if (itemNames.length > 1) h = new TreeMap();

		for (int i = 0; i < itemNames.length; i++) {
			String itemName = itemNames[i];
			value = "";
			if (itemName.length() == 0) { // get node value
				if (child.getFirstChild() != null) value = child.getFirstChild().getNodeValue();
			}
			else {
				// A node without an attribute map ends the method at once, so a partly filled map
				// is dropped.
				if (map == null) return; // no attributes on this node
				if (map.getNamedItem(itemName) == null) continue;  // not this One
				value = map.getNamedItem(itemName).getNodeValue();
			}
			
			if (_includeValue (notInclValues, value)) {
				value = (String)DtoToHtml.convertToPrint(value);
				if (h != null) h.put(itemName, value);
				else if (!values.contains(value)) values.addElement(value);
			}
		}
		if (h != null && h.size() > 0) values.addElement(h);
	}

	
	//	This method returns a Vector of values from the xml identified as <nodeName><itemName>
	//	example response:	
	//		<rim:SlotValue xsi:type="xsn:StringValueType">
	//			<rim:Value>my docs</rim:Value>
	//		</rim:SlotValue>
	//	Expected Vector: {"my docs"}
	public	Vector getValues(Element elem, String nodeName, String[] itemNames, String[] notInclValues) throws Exception {
			Vector values = new Vector();

			// getElementsByTagName searches descendants only, so when nothing matches, elem itself
			// is used if its own name equals nodeName ignoring case.
			NodeList node_list = elem.getElementsByTagName(nodeName);
			if (node_list == null || node_list.getLength() == 0) {
				String elname = elem.getNodeName();
				if (!elname.equalsIgnoreCase(nodeName)) return values;
				
				Node child = elem;
				_getVal(values, child, itemNames, notInclValues);
				return values;
			}

			for (int i = 0; i < node_list.getLength(); i++) {
				Node child = node_list.item(i);

				_getVal(values, child, itemNames, notInclValues);
			}
			return values;
	}

	//	This method returns the value from the xml identified as <nodeName>@<itemName>,
	//	if this is the only occurrence of nodeName.itemName; otherwise it throws.
	public String getValue(Element elem, String nodeName, String itemName) throws Exception {
			// Because _getVal skips duplicates, two matching elements with the same value still
			// give one entry and pass; two different values or none throw.
			Vector values = getValues(elem, nodeName, new String[] { itemName });
			if (values == null || values.size() != 1) {
				throw new Exception ("Can't find Value for "+nodeName+"."+itemName);
			}
			return (String) (values.elementAt(0));
	}

	//	This method returns a Vector of values from the xml identified as <nodeName><itemName>
	//	example response:	
	//		<rim:SlotValue xsi:type="xsn:StringValueType">
	//			<rim:Value>my docs</rim:Value>
	//		</rim:SlotValue>
	//	Expected Vector: {"my docs"}
	public Vector getValues(Element elem, String nodeName, String itemName, String[] notInclValues) throws Exception {
			return getValues(elem, nodeName, new String[] { itemName }, notInclValues);	
	}
	
	//	This method returns a Vector of values from the xml identified as <nodeName>[<itemNames>]
	//	example response:	
	//		<rim:SlotValue xsi:type="xsn:StringValueType">
	//			<rim:Value>my docs</rim:Value>
	//		</rim:SlotValue>
	//	Expected Vector: {"my docs"}
	public	Vector getValues(Element elem, String nodeName, String[] itemNames) throws Exception {
			return getValues (elem, nodeName, itemNames, new String[0]);	
	}
	
	//	This method returns the elements in the xml identified as <nodeName>,
	//	keyed by the value of their <nodeID> attribute.
	public TreeMap getElement(Element body, String nodeName, String nodeID) throws Exception {
			return getElement(body, nodeName, nodeID, new String[0]);
	}
	
	/**
	 * Maps the nodeID attribute of every nodeName element under body to that element. Elements
	 * without the attribute, or whose converted value is empty, are skipped with a printed
	 * warning; excluded values are skipped silently. A later element with the same id replaces an
	 * earlier one.
	 */
	public TreeMap getElement(Element body, String nodeName, String nodeID, String[] notIncludedValues) throws Exception {

		NodeList node_list = body.getElementsByTagName(nodeName);
		if (node_list == null) throw new Exception("XML Node not found:"+nodeName);

		TreeMap elemH = new TreeMap();

		for (int i = 0; i < node_list.getLength(); i++) {
			Node child = node_list.item(i);

			NamedNodeMap map = child.getAttributes();
			if (map == null) {
				continue; // no attributes; not interesting
			}
			Node node = map.getNamedItem(nodeID);
			if (node == null) {
				System.out.println ("Warning: getElement "+nodeName+"."+nodeID+" not found");
				continue;
			}
			String id = node.getNodeValue();

			if (_includeValue (notIncludedValues, id)) {
				id= (String) DtoToHtml.convertToPrint(id);
				if (id == null || id.length() == 0)
					System.out.println ("Warning: getElement found "+nodeName+" but value for "+nodeID+" is null");
				else 
					elemH.put(id, (Element)child);
			}
		}
		return elemH; // id -> element
	}

	/**
	 * Looks up the envelope's response children without using the result and returns msg itself; a
	 * SOAPException is printed, not thrown.
	 */
	public SOAPMessage onMessage (SOAPMessage msg) {
		try {
			SOAPEnvelope env = msg.getSOAPPart().getEnvelope();
			Name response = env.createName("response");
			env.getBody().getChildElements(response);
		}
		catch (SOAPException ex) {
			System.out.println("\n\nERROR OCCURRED: See error.log\n");
			ex.printStackTrace();
		}

		return msg;
	}
}
