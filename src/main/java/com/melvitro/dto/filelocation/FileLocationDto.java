/*
 * Row object for dict index 18, built on FileLocationDtoHandle's fields, that resolves the file an
 * instance has at this location.
 */
package com.melvitro.dto.filelocation;

import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.instance.InstanceDto;

import java.io.File;

public class FileLocationDto extends DtoBase {

	public FileLocationDto() {
		super(FileLocationDtoHandle.FIELDS);
	}

	public int getDtoDictIndex() {
		return 18;
	}

	public short[] getChildsParentsDictMap() {
		// Its only relation is dict index 11, which SeriesFk refers to, so that type counts as its
		// parent.
		return new short[] { 11 };
	}

	/**
	 * The file of the instance at this location, named by its SOP instance UID.
	 */
	public File toFile(InstanceDto instance) {
		// Value 2 is the directory, and a null path gives a file relative to the working
		// directory.
		return new File((String) getValue(2), instance.getSopInstanceUID());
	}
}
