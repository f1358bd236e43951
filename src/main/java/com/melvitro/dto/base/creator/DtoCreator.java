/*
 * Wraps one shared handle and hands out either that handle or new instances of its class.
 */
package com.melvitro.dto.base.creator;

import com.melvitro.dto.base.DTOBaseHandle;

/**
 * Hands out the handles of one DTO type.
 */
public class DtoCreator {

	private DTOBaseHandle shared;

	public DtoCreator(DTOBaseHandle shared) {
		this.shared = shared;
	}

	/**
	 * A fresh handle, free to be changed (addToTmpReturnFields).
	 */
	public DTOBaseHandle getNewDtoHandle() {
		try {
			// A new handle needs a no-argument constructor reachable by reflection; any failure
			// becomes an IllegalStateException.
			return (DTOBaseHandle) shared.getClass().getDeclaredConstructor().newInstance();
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * The shared handle.
	 */
	public DTOBaseHandle getDtoHandle() {
		return shared;
	}
}
