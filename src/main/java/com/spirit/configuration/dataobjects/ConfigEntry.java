/*
 * Reads named attributes of one ConfigEntry element.
 */
package com.spirit.configuration.dataobjects;

import org.w3c.dom.Element;

/**
 * One entry of a configuration node; its values are the attributes
 * of its &lt;ConfigEntry&gt; element.
 */
public class ConfigEntry {

	private Element entry;

	public ConfigEntry(Element entry) {
		this.entry = entry;
	}

	/**
	 * @exception Exception if the entry has no value for key.
	 */
	public String getStringValue(String key) throws Exception {
		// hasAttribute is needed because DOM getAttribute returns an empty string for a missing
		// attribute, which would hide that the value is missing.
		if (!entry.hasAttribute(key)) {
			throw new Exception("config entry has no value for " + key);
		}
		return entry.getAttribute(key);
	}
}
