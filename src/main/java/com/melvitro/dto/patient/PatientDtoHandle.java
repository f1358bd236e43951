/*
 * Registers the PATIENT table under dictionary index 0 and defines its fields. StudyDtoHandle's
 * PatientFk names this index 0 as its parent, so changing it here breaks that link.
 */
package com.melvitro.dto.patient;

import com.melvitro.cldto.base.shared.DTOFieldDef;
import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.creator.DtoCreatorFacArchive;

public class PatientDtoHandle extends DTOBaseHandle {

	public static final DTOFieldDef[] FIELDS = {
		new DTOFieldDef(0, "Pk", INTEGER, "PK", true, -1),
		new DTOFieldDef(1, "LastName", STRING, "LAST_NAME", false, -1),
		new DTOFieldDef(2, "FirstName", STRING, "FIRST_NAME", false, -1),
		new DTOFieldDef(6, "PatientID", STRING, "PATIENT_ID", false, -1),
		new DTOFieldDef(7, "BirthDate", DATE, "BIRTH_DATE", false, -1) };

	public PatientDtoHandle() {
		super("PatientDto", 0, DtoCreatorFacArchive.GROUP_INDEX, "PATIENT", FIELDS);
	}

	public DtoBase getNewDto() {
		return new PatientDto();
	}
}
