package com.melvitro.report.util;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class is a utility to read registy slot values among
 * other related methods (parsing URI).
 * 
 */
public class URIreader {


	/**
	 * This method read a slot and listing the content (2 or 3 version ebxml slot).
	 * The content list will be returned as a string.
	 */
	public static String readValue(Element slot) throws Exception {
		// Retrieve all elements named "Value" from this slot
		String value = "";
		// Values are concatenated with no separator: "a|x" and "b|y" give "xy".
		NodeList list = _fetchV2orV3_rim_Element(slot, "Value");
		for (int i = 0; i < list.getLength(); i++) {
			Element el = (Element) list.item(i);
			// An empty Value element gives ""
			String str = _readValue(el.getTextContent());
			value = value.concat(str);
		}
		return value;
	}

	/**
	 * This method read all URI and LONG-URI values.
	 * throws Exception "readURI Error wrong slot name" if read another slot
	 * value then "URI" or "LONG-URI".
	 */
	public static String readURI(Element slot) throws Exception {
		// Retrieve all elements named "Value" from this slot
		String uri = "";
		// The name check ignores case, so "uri" and "Long-URI" are accepted.
		if ( !("URI".equalsIgnoreCase(slot.getAttribute("name"))) &&
			!("LONG-URI".equalsIgnoreCase(slot.getAttribute("name")))) {
			throw new Exception("readURI Error wrong slot name:"+
				slot.getAttribute("name"));
		}
		NodeList list = _fetchV2orV3_rim_Element(slot, "Value");
		for (int i = 0; i < list.getLength(); i++) {
			Element el = (Element) list.item(i);
			String str = _readValue(el.getTextContent());
			uri = uri.concat(str);
		}
		return uri;
	}

	/**
	 * Read the value String and return the part after the first "|".
	 * NodeValue possible: <br>
	 * 	<Value>4-Path</Value> (no truncation needed)<br>
	 * 	<Value>text|http://dummy/connection_p00004.xml</Value><br>
	 * 	<Value>urn:urn:ihe:iti:2007:ProvideAndRegisterDocumentSet-b|
	 *     http://dummy/connection_p00004.xml</Value> (cut until 1st-| is found)
	 * @param s Nodevalue as string
	 * @return Value after the first "|", or the unchanged value if there is none.
	 */
	private static String _readValue(String s) {
		if (s == null) {
			return s;
		}
		int index = s.indexOf("|");
		if (index == -1) {
			return s;
		}
		// Only the first "|" is cut: "a|b|c" gives "b|c".
		return s.substring(index+1);
	}


	/**
	 * This method looks for the V2 ebxml rim elements first and,
	 * if none are found, for V3 elements.
	 * @param md Element in which the elements should be found.
	 * @param key Local name of the elements to search (e.g. Value).
	 * @return NodeList of the found elements.
	 */
	private static NodeList _fetchV2orV3_rim_Element(Element md, String key) {
		// Matches descendants at any depth and needs a namespace-aware DOM. V2 wins; V3 is
		// searched only when no V2 element exists.
		NodeList nl = md.getElementsByTagNameNS(
				"urn:oasis:names:tc:ebxml-regrep:rim:xsd:2.1", key);
		if ((nl == null) || (nl.getLength() == 0)) {
			nl = md.getElementsByTagNameNS(
					"urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0", key);
		}
		return nl;
	}

}
