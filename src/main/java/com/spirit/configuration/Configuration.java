/*
 * Wraps one DOM element of a configuration file. getConfigNode descends through child elements by
 * name and wraps the element it reaches, and getConfigEntries wraps each direct ConfigEntry child.
 * Only element children count; text and comment nodes are skipped.
 */
package com.spirit.configuration;

import com.spirit.configuration.dataobjects.ConfigEntry;

import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A node of a device configuration file: nested nodes and the
 * entries (&lt;ConfigEntry .../&gt; elements) they hold.
 */
public class Configuration {

	private Element node;

	public Configuration(Element node) {
		this.node = node;
	}

	/**
	 * Walks down the nested nodes named by path.
	 * @exception Exception if a node of the path is missing.
	 */
	public Configuration getConfigNode(String[] path) throws Exception {
		// An empty path returns a new wrapper around the same element.
		Element el = node;
		for (int i = 0; i < path.length; i++) {
			// Only the first child with the name is followed, so later siblings with the same name
			// are never reached.
			el = _child(el, path[i]);
			if (el == null) {
				throw new Exception("config node not found: " + path[i]);
			}
		}
		return new Configuration(el);
	}

	/**
	 * Returns the entries of this node in file order.
	 */
	public ConfigEntry[] getConfigEntries() {
		Vector entries = new Vector();
		for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
			// Only direct children count: ConfigEntry elements nested deeper are not returned, and
			// a node with none gives an empty array.
			if (n instanceof Element && "ConfigEntry".equals(n.getNodeName())) {
				entries.addElement(new ConfigEntry((Element) n));
			}
		}
		ConfigEntry[] arr = new ConfigEntry[entries.size()];
		entries.copyInto(arr);
		return arr;
	}

	private Element _child(Element el, String name) {
		for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && name.equals(n.getNodeName())) {
				return (Element) n;
			}
		}
		return null;
	}
}
