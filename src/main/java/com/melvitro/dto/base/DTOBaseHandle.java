/*
 * Base for type descriptors that tie a DTO type to a table and its field definitions. DtoConnect
 * and DtoSqlFetcher use a handle to build SQL, and getNewDto creates the row objects. Each handle
 * instance also keeps its own list of extra return fields, which is why callers take new handles
 * from DtoCreator before narrowing them.
 */
package com.melvitro.dto.base;

import com.melvitro.cldto.base.shared.DTOFieldDef;

import java.util.Vector;

/**
 * Describes one kind of DTO: its name, dictionary index, group, table
 * and fields. A handle also carries the fields a filter element
 * returns (addToTmpReturnFields).
 */
public abstract class DTOBaseHandle {

	public static final String STRING = "java.lang.String";
	public static final String INTEGER = "java.lang.Integer";
	public static final String LONG = "java.lang.Long";
	public static final String DATE = "java.util.Date";

	private String name;
	private int dictIndex;
	private int groupIndex;
	private String dbtable;
	private DTOFieldDef[] fields;
	/**
	 * Holds the indices added by addToTmpReturnFields. While it is empty, every stored field is
	 * returned; nothing here clears it.
	 */
	private Vector tmpReturnFields = new Vector();

	protected DTOBaseHandle(String name, int dictIndex, int groupIndex, String dbtable, DTOFieldDef[] fields) {
		this.name = name;
		this.dictIndex = dictIndex;
		this.groupIndex = groupIndex;
		this.dbtable = dbtable;
		this.fields = fields;
	}

	public String getName() {
		return name;
	}

	public int getDtoDictIndex() {
		return dictIndex;
	}

	public int getDtoGroupIndex() {
		return groupIndex;
	}

	public String getDbtable() {
		return dbtable;
	}

	public DTOFieldDef[] getFields() {
		return fields;
	}

	public abstract DtoBase getNewDto();

	/**
	 * Limits what a filter element of this handle returns to its keys
	 * and the fields added here.
	 */
	public void addToTmpReturnFields(int index) {
		tmpReturnFields.addElement(Integer.valueOf(index));
	}

	/**
	 * The stored fields a fetch returns.
	 */
	public Vector getReturnFields() {
		// Returns only stored fields. With no temp fields it returns all of them; otherwise it
		// returns keys and foreign keys plus the listed indices. For example, fields 0 (key), 1
		// (foreign), 2 and 3 with temp list [3] give 0, 1 and 3. The keys must stay because the
		// fetcher needs them to group rows and to attach DTOs.
		Vector v = new Vector();
		for (int i = 0; i < fields.length; i++) {
			if (!fields[i].isDbField()) continue;
			if (tmpReturnFields.isEmpty() || fields[i].isPrimary() || fields[i].isForeign()
					|| tmpReturnFields.contains(Integer.valueOf(fields[i].getIndex()))) {
				v.addElement(fields[i]);
			}
		}
		return v;
	}

	public DTOFieldDef getField(int index) {
		// Searches by each field's own index, not its position in the array; an unknown index
		// throws.
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].getIndex() == index) return fields[i];
		}
		throw new IllegalArgumentException(getName() + " has no field " + index);
	}

	/**
	 * The field that refers to a DTO of the given dict index, null if none.
	 */
	public DTOFieldDef getForeignField(int dictIndex) {
		// Returns the first field whose foreign dict index matches, so when several fields refer
		// to the same type only the first is used.
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].getForeignDictIndex() == dictIndex) return fields[i];
		}
		return null;
	}
}
