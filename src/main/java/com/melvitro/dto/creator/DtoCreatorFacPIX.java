/*
 * An empty group named PIX; every lookup by dict index or name in it throws, since it holds no
 * handles.
 */
package com.melvitro.dto.creator;

import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.base.creator.DtoGroupCreatorFac;

/**
 * The patient identifier cross-referencing DTO group; this web application uses none of its DTOs.
 */
public class DtoCreatorFacPIX extends DtoGroupCreatorFac {

	public DtoCreatorFacPIX() {
		super("PIX", new DTOBaseHandle[0]);
	}
}
