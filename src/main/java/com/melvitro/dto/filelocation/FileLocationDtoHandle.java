/*
 * Describes the FILE_LOCATION table for dict index 18 in the archive group and creates
 * FileLocationDto rows.
 */
package com.melvitro.dto.filelocation;

import com.melvitro.cldto.base.shared.DTOFieldDef;
import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.creator.DtoCreatorFacArchive;

public class FileLocationDtoHandle extends DTOBaseHandle {

	/**
	 * Shared with FileLocationDto's constructor. Field 0 is the key, and field 1 is the foreign
	 * key to dict index 11 that DtoAndFsDelete matches on; all four fields are stored.
	 */
	public static final DTOFieldDef[] FIELDS = {
		new DTOFieldDef(0, "Pk", INTEGER, "PK", true, -1),
		new DTOFieldDef(1, "SeriesFk", INTEGER, "SERIES_FK", false, 11),
		new DTOFieldDef(2, "Path", STRING, "PATH", false, -1),
		new DTOFieldDef(3, "TransferSyntaxUID", STRING, "TSX_UID", false, -1) };

	public FileLocationDtoHandle() {
		super("FileLocationDto", 18, DtoCreatorFacArchive.GROUP_INDEX, "FILE_LOCATION", FIELDS);
	}

	public DtoBase getNewDto() {
		return new FileLocationDto();
	}
}
