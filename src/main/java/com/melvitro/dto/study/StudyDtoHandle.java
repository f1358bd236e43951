/*
 * Registers the STUDY table under dictionary index 4 and defines its fields. PatientFk points to
 * the patient at index 0, and SeriesDtoHandle's StudyFk points back to this index 4.
 */
package com.melvitro.dto.study;

import com.melvitro.cldto.base.shared.DTOFieldDef;
import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.creator.DtoCreatorFacArchive;

public class StudyDtoHandle extends DTOBaseHandle {

	public static final DTOFieldDef[] FIELDS = {
		new DTOFieldDef(0, "Pk", INTEGER, "PK", true, -1),
		new DTOFieldDef(1, "PatientFk", INTEGER, "PATIENT_FK", false, 0),
		new DTOFieldDef(2, "StudyInstanceUID", STRING, "STUDY_IUID", false, -1),
		new DTOFieldDef(3, "StudyDate", DATE, "STUDY_DATE", false, -1),
		new DTOFieldDef(13, "Modality", STRING, "MODALITY", false, -1) };

	public StudyDtoHandle() {
		super("StudyDto", 4, DtoCreatorFacArchive.GROUP_INDEX, "STUDY", FIELDS);
	}

	public DtoBase getNewDto() {
		return new StudyDto();
	}
}
