/*
 * An immutable triple of field index, operator text and value for one condition. Nothing here
 * checks the operator or the type of the value.
 */
package com.melvitro.dto.filter;

/**
 * One condition: field index, operator (=, like, &gt;=, &lt;=) and value.
 */
public class FilterValue {

	private int index;
	private String op;
	private Object value;

	public FilterValue(int index, String op, Object value) {
		this.index = index;
		this.op = op;
		this.value = value;
	}

	public int getIndex() {
		return index;
	}

	public String getOp() {
		return op;
	}

	public Object getValue() {
		return value;
	}
}
