/*
 * Wraps one file-location DTO so that it can be held in an instance's location list.
 */
package com.melvitro.dto.base;

import com.melvitro.dto.filelocation.FileLocationDto;

/**
 * One file location of an instance.
 */
public class FLTsxInstanceListItem {

	private FileLocationDto dto;

	public FLTsxInstanceListItem(FileLocationDto dto) {
		this.dto = dto;
	}

	public FileLocationDto getDto() {
		return dto;
	}
}
