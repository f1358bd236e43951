/*
 * Archive DTO group, holding one handle of each archive type; each instance builds its own
 * handles.
 */
package com.melvitro.dto.creator;

import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.base.creator.DtoGroupCreatorFac;
import com.melvitro.dto.filelocation.FileLocationDtoHandle;
import com.melvitro.dto.forward.ForwardDtoHandle;
import com.melvitro.dto.instance.InstanceDtoHandle;
import com.melvitro.dto.patient.PatientDtoHandle;
import com.melvitro.dto.series.SeriesDtoHandle;
import com.melvitro.dto.study.StudyDtoHandle;

/**
 * The archive DTO group (group index 1): patients, studies, series,
 * instances, their file locations and the forward orders.
 */
public class DtoCreatorFacArchive extends DtoGroupCreatorFac {

	public static final int GROUP_INDEX = 1;

	public DtoCreatorFacArchive() {
		// This order is the lookup order. Since each instance builds new handles, DtoAndFsDelete's
		// copy is separate from any copy that was registered.
		super("Archive", new DTOBaseHandle[] { new PatientDtoHandle(), new StudyDtoHandle(), new SeriesDtoHandle(),
				new FileLocationDtoHandle(), new InstanceDtoHandle(), new ForwardDtoHandle() });
	}
}
