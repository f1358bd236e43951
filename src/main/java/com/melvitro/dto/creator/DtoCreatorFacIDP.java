/*
 * An empty group named IDP; every lookup by dict index or name in it throws, since it holds no
 * handles.
 */
package com.melvitro.dto.creator;

import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.base.creator.DtoGroupCreatorFac;

/**
 * The identity provider DTO group; this web application uses none of its DTOs.
 */
public class DtoCreatorFacIDP extends DtoGroupCreatorFac {

	public DtoCreatorFacIDP() {
		super("IDP", new DTOBaseHandle[0]);
	}
}
