/*
 * Holds one row's values in slots addressed by field index, with a flag per slot that records
 * whether it was written. The fetcher fills the slots with setDtoValueFast and attaches related
 * rows with addChildParent. Subclasses supply the dict index and the relation map, and that map
 * fixes the slot order of childsParents. updateWithPk relies on the flags to write only the
 * touched fields.
 */
package com.melvitro.dto.base;

import com.melvitro.cldto.base.shared.DTOFieldDef;

import java.util.ArrayList;

/**
 * The values of one row, by field index, with the related DTOs that
 * a fetch attached to it.
 */
public abstract class DtoBase {

	private DTOFieldDef[] fields;
	private Object[] values;
	/**
	 * A flag becomes true once setDtoValueFast writes its slot, even when the value written is
	 * null; updateWithPk writes only flagged slots.
	 */
	private boolean[] isSet;
	/**
	 * Created on the first addChildParent with one entry per relation-map position; until then
	 * getChildsParents returns null.
	 */
	private Object[] childsParents = null;

	protected DtoBase(DTOFieldDef[] fields) {
		this.fields = fields;
		// The arrays are sized by the highest field index plus one, so gaps leave unused slots.
		// For example, indices 0, 1 and 3 give size 4.
		int size = 0;
		for (int i = 0; i < fields.length; i++) {
			size = Math.max(size, fields[i].getIndex() + 1);
		}
		values = new Object[size];
		isSet = new boolean[size];
	}

	public abstract int getDtoDictIndex();

	/**
	 * The dict indices of the parent and child types, a new array on each call.
	 */
	public abstract short[] getChildsParentsDictMap();

	public Object getValue(int index) {
		return values[index];
	}

	public void setDtoValueFast(int index, Object value) {
		values[index] = value;
		isSet[index] = true;
	}

	public boolean isValueSet(int index) {
		return isSet[index];
	}

	/**
	 * True if the type of the given dict index is this DTO's parent.
	 */
	public boolean isParentDict(int dictIndex) {
		// A type counts as a parent when any field of this DTO is a foreign key to it, since the
		// child holds the key.
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].getForeignDictIndex() == dictIndex) return true;
		}
		return false;
	}

	/**
	 * The fetched parent (a DtoBase) or children (an ArrayList) in the order of
	 * getChildsParentsDictMap(), null where none were fetched.
	 */
	public Object[] getChildsParents() {
		return childsParents;
	}

	protected Object getChildsParent(int dictIndex) {
		if (childsParents == null) return null;
		short[] map = getChildsParentsDictMap();
		for (int i = 0; i < map.length; i++) {
			if (map[i] == dictIndex) return childsParents[i];
		}
		return null;
	}

	/**
	 * Attaches a fetched parent or child.
	 */
	public void addChildParent(DtoBase dto) {
		// The map is a new array on each call, so each attach builds and scans it again.
		short[] map = getChildsParentsDictMap();
		if (childsParents == null) childsParents = new Object[map.length];
		for (int i = 0; i < map.length; i++) {
			if (map[i] != dto.getDtoDictIndex()) continue;
			// A parent slot holds one DTO, and a later parent of the same type replaces it. A
			// child slot collects an ArrayList in arrival order. A type missing from the map
			// throws.
			if (isParentDict(map[i])) {
				childsParents[i] = dto;
			} else {
				if (childsParents[i] == null) childsParents[i] = new ArrayList();
				((ArrayList) childsParents[i]).add(dto);
			}
			return;
		}
		throw new IllegalArgumentException(getClass().getName() + " has no relation to " + dto.getClass().getName());
	}

	public String toStringDto(boolean withChilds, boolean withNull) {
		StringBuffer buf = new StringBuffer(getClass().getName()).append('[');
		for (int i = 0; i < fields.length; i++) {
			// Fields are listed in definition order, and null values appear only when withNull is
			// true.
			Object val = values[fields[i].getIndex()];
			if (val == null && !withNull) continue;
			buf.append(' ').append(fields[i].getName()).append('=').append(val);
		}
		buf.append(" ]");
		return buf.toString();
	}
}
