/*
 * Base for DTO groups. Each group is a named list of handles, looked up by name or dict index. The
 * class also keeps a static registry of groups shared by the whole process, and its methods
 * synchronize on the class. Every lookup inside a group returns a new DtoCreator around the shared
 * handle.
 */
package com.melvitro.dto.base.creator;

import com.melvitro.dto.base.DTOBaseHandle;

import java.util.Vector;

/**
 * A group of DTO types; the class also keeps the registry of groups.
 */
public abstract class DtoGroupCreatorFac {

	/**
	 * Keeps registration order and does not check names, so lookup by name returns the first group
	 * registered under it.
	 */
	private static final Vector groups = new Vector();

	private String name;
	private Vector handles = new Vector();

	protected DtoGroupCreatorFac(String name, DTOBaseHandle[] handles) {
		this.name = name;
		// Copies the array into the group's own vector in the given order.
		for (int i = 0; i < handles.length; i++) {
			this.handles.addElement(handles[i]);
		}
	}

	public String getDtoGourpName() {
		return name;
	}

	public static synchronized void register(DtoGroupCreatorFac fac) {
		groups.addElement(fac);
	}

	public static synchronized int size() {
		return groups.size();
	}

	public static synchronized DtoGroupCreatorFac getCreatorFac(int index) {
		return (DtoGroupCreatorFac) groups.elementAt(index);
	}

	public static synchronized DtoGroupCreatorFac getCreatorFac(String name) {
		for (int i = 0; i < groups.size(); i++) {
			DtoGroupCreatorFac fac = (DtoGroupCreatorFac) groups.elementAt(i);
			// An unknown name throws rather than returning null.
			if (fac.getDtoGourpName().equals(name)) return fac;
		}
		throw new IllegalArgumentException("DtoGroup not found: " + name);
	}

	public Vector getDtoHandlesAsVec() {
		// Returns the group's own vector, so changes made by a caller affect later lookups.
		return handles;
	}

	public DtoCreator getDtoCreator(String dtoName) {
		for (int i = 0; i < handles.size(); i++) {
			DTOBaseHandle h = (DTOBaseHandle) handles.elementAt(i);
			if (h.getName().equals(dtoName)) return new DtoCreator(h);
		}
		throw new IllegalArgumentException("Dto not found in " + getDtoGourpName() + ": " + dtoName);
	}

	public DtoCreator getDtoCreator(int dictIndex) {
		for (int i = 0; i < handles.size(); i++) {
			DTOBaseHandle h = (DTOBaseHandle) handles.elementAt(i);
			// The first handle with the dict index wins; an unknown index throws rather than
			// returning null.
			if (h.getDtoDictIndex() == dictIndex) return new DtoCreator(h);
		}
		throw new IllegalArgumentException("Dto not found in " + getDtoGourpName() + ": " + dictIndex);
	}
}
