/*
 * Holds FilterValue conditions in a Vector in the order added: the constructor takes the first one
 * and setANDValue appends the rest.
 */
package com.melvitro.dto.filter;

import java.util.Vector;

/**
 * Conditions that must all hold.
 */
public class FilterGroup {

	private Vector values = new Vector();

	FilterGroup(FilterValue value) {
		values.addElement(value);
	}

	public void setANDValue(FilterValue value) {
		values.addElement(value);
	}

	public Vector getValues() {
		return values;
	}
}
