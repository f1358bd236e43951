/*
 * Adds a group to the static registry kept by DtoGroupCreatorFac; calling it twice registers the
 * group twice.
 */
package com.melvitro.dto.base;

import com.melvitro.dto.base.creator.DtoGroupCreatorFac;

public class DtoGroupUtil {

	/**
	 * Registers a DTO group.
	 */
	public static void init(DtoGroupCreatorFac fac) throws Exception {
		DtoGroupCreatorFac.register(fac);
	}
}
