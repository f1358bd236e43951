/*
 * Patient record over PatientDtoHandle.FIELDS with dictionary index 0, related only to the study
 * DTO at index 4.
 */
package com.melvitro.dto.patient;

import com.melvitro.dto.base.DtoBase;

public class PatientDto extends DtoBase {

	public PatientDto() {
		super(PatientDtoHandle.FIELDS);
	}

	public int getDtoDictIndex() {
		return 0;
	}

	public short[] getChildsParentsDictMap() {
		return new short[] { 4 };
	}
}
