/*
 * Registers the SERIES table under dictionary index 11, which InstanceDtoHandle's SeriesFk names
 * as its parent, and defines the series fields that SeriesDto reads.
 */
package com.melvitro.dto.series;

import com.melvitro.cldto.base.shared.DTOFieldDef;
import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.creator.DtoCreatorFacArchive;

public class SeriesDtoHandle extends DTOBaseHandle {

	/**
	 * StudyFk's parent index 4 is StudyDto's dictionary index. SeriesDto.getSeriesUID reads index
	 * 4 of this list, the SeriesInstanceUID field.
	 */
	public static final DTOFieldDef[] FIELDS = {
		new DTOFieldDef(0, "Pk", INTEGER, "PK", true, -1),
		new DTOFieldDef(1, "StudyFk", INTEGER, "STUDY_FK", false, 4),
		new DTOFieldDef(2, "Description", STRING, "DESCRIPTION", false, -1),
		new DTOFieldDef(3, "Modality", STRING, "MODALITY", false, -1),
		new DTOFieldDef(4, "SeriesInstanceUID", STRING, "SERIES_IUID", false, -1),
		new DTOFieldDef(12, "SeriesNumber", INTEGER, "SERIES_NO", false, -1) };

	public SeriesDtoHandle() {
		super("SeriesDto", 11, DtoCreatorFacArchive.GROUP_INDEX, "SERIES", FIELDS);
	}

	public DtoBase getNewDto() {
		return new SeriesDto();
	}
}
