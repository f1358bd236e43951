/*
 * Describes one DTO field. Handles, the fetcher and the connection read it to build SQL, to pick
 * the key and foreign keys, and to map result columns to value slots.
 */
package com.melvitro.cldto.base.shared;

/**
 * Definition of one field of a DTO: its index, name, Java type,
 * database column and whether it is the primary key or a foreign key.
 */
public class DTOFieldDef {

	private int index;
	private String name;
	private String jtype;
	private String dbField;
	private boolean primary;
	private int foreign;

	/**
	 * @param dbField column name, null for a field that is not stored.
	 * @param foreign dict index of the DTO this field refers to, -1 if none.
	 */
	public DTOFieldDef(int index, String name, String jtype, String dbField, boolean primary, int foreign) {
		this.index = index;
		this.name = name;
		this.jtype = jtype;
		this.dbField = dbField;
		this.primary = primary;
		this.foreign = foreign;
	}

	public int getIndex() {
		return index;
	}

	public String getName() {
		return name;
	}

	public String getJtype() {
		return jtype;
	}

	public String getDbField() {
		return dbField;
	}

	/**
	 * A null column name marks a field that exists only in memory; inserts, updates, table
	 * creation and return fields all skip it.
	 */
	public boolean isDbField() {
		return dbField != null;
	}

	public boolean isPrimary() {
		return primary;
	}

	/**
	 * Any non-negative dict index counts as a reference, so 0 is a valid target and only negative
	 * values mean none.
	 */
	public boolean isForeign() {
		return foreign >= 0;
	}

	public int getForeignDictIndex() {
		return foreign;
	}
}
