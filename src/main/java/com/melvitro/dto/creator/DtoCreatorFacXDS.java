/*
 * An empty group named XDS; every lookup by dict index or name in it throws.
 */
package com.melvitro.dto.creator;

import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.base.creator.DtoGroupCreatorFac;

/**
 * The XDS DTO group; this web application uses none of its DTOs.
 */
public class DtoCreatorFacXDS extends DtoGroupCreatorFac {

	public DtoCreatorFacXDS() {
		super("XDS", new DTOBaseHandle[0]);
	}
}
