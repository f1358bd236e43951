/*
 * An empty group named LOG; every lookup by dict index or name in it throws.
 */
package com.melvitro.dto.creator;

import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.base.creator.DtoGroupCreatorFac;

/**
 * The log DTO group; this web application uses none of its DTOs.
 */
public class DtoCreatorFacLOG extends DtoGroupCreatorFac {

	public DtoCreatorFacLOG() {
		super("LOG", new DTOBaseHandle[0]);
	}
}
