/*
 * Study record over StudyDtoHandle.FIELDS. Its relation map names the patient at index 0 and the
 * series at index 11, and getSeries returns whatever was fetched under 11.
 */
package com.melvitro.dto.study;

import com.melvitro.dto.base.DtoBase;

import java.util.ArrayList;

public class StudyDto extends DtoBase {

	public StudyDto() {
		super(StudyDtoHandle.FIELDS);
	}

	public int getDtoDictIndex() {
		return 4;
	}

	public short[] getChildsParentsDictMap() {
		return new short[] { 0, 11 };
	}

	public String getStudyUID() {
		return (String) getValue(2);
	}

	/**
	 * The fetched series, null if none were fetched.
	 */
	public ArrayList getSeries() {
		return (ArrayList) getChildsParent(11);
	}
}
