/*
 * Registers the INSTANCE table under dictionary index 19, the same value InstanceDto returns, and
 * defines the fields that InstanceDto reads.
 */
package com.melvitro.dto.instance;

import com.melvitro.cldto.base.shared.DTOFieldDef;
import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.creator.DtoCreatorFacArchive;

public class InstanceDtoHandle extends DTOBaseHandle {

	/**
	 * SeriesFk's last argument, 11, is SeriesDto's dictionary index and marks the series this
	 * instance belongs to. Fields with -1 point nowhere.
	 */
	public static final DTOFieldDef[] FIELDS = {
		new DTOFieldDef(0, "Pk", INTEGER, "PK", true, -1),
		new DTOFieldDef(1, "SeriesFk", INTEGER, "SERIES_FK", false, 11),
		new DTOFieldDef(2, "InstanceNumber", INTEGER, "INSTANCE_NO", false, -1),
		new DTOFieldDef(17, "SopClassUID", STRING, "SOP_CUID", false, -1),
		new DTOFieldDef(19, "SopInstanceUID", STRING, "SOP_IUID", false, -1),
		new DTOFieldDef(20, "NumberOfFrames", INTEGER, "NUM_FRAMES", false, -1) };

	public InstanceDtoHandle() {
		super("InstanceDto", 19, DtoCreatorFacArchive.GROUP_INDEX, "INSTANCE", FIELDS);
	}

	public DtoBase getNewDto() {
		return new InstanceDto();
	}
}
