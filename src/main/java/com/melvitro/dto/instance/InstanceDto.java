/*
 * Typed access to an instance record built on InstanceDtoHandle.FIELDS. Its relation map names
 * dictionary index 11, the series that its SeriesFk field points to.
 */
package com.melvitro.dto.instance;

import com.melvitro.dto.base.DtoBase;

public class InstanceDto extends DtoBase {

	public InstanceDto() {
		super(InstanceDtoHandle.FIELDS);
	}

	public int getDtoDictIndex() {
		return 19;
	}

	public short[] getChildsParentsDictMap() {
		return new short[] { 11 };
	}

	public Object getSeriesPk() {
		return getValue(1);
	}

	public String getSopInstanceUID() {
		return (String) getValue(19);
	}

	public int getNumberOfFramesIntValue() {
		// Unboxing throws NullPointerException when the frame count is unset.
		return ((Integer) getValue(20)).intValue();
	}
}
