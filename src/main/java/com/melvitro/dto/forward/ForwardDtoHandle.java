/*
 * Describes the forward order table to the DTO framework. FIELDS maps each field index to a name,
 * a value type, a column of FORWARD_ORDER, a key flag and a parent dictionary index, and getNewDto
 * builds the matching ForwardDto. ForwardDto's constructor reads this same array, so both classes
 * depend on these indexes.
 */
package com.melvitro.dto.forward;

import com.melvitro.cldto.base.shared.DTOFieldDef;
import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.creator.DtoCreatorFacArchive;

public class ForwardDtoHandle extends DTOBaseHandle {

	/**
	 * The boolean is set only on Pk, and -1 means the field points to no other DTO. Indexes 16 and
	 * 17 are absent, so PatUid is read under 18.
	 */
	public static final DTOFieldDef[] FIELDS = {
		new DTOFieldDef(0, "Pk", INTEGER, "PK", true, -1),
		new DTOFieldDef(1, "CreationNode", STRING, "CREATION_NODE", false, -1),
		new DTOFieldDef(2, "StyUid", STRING, "STUDY_IUID", false, -1),
		new DTOFieldDef(3, "SerUid", STRING, "SERIES_IUID", false, -1),
		new DTOFieldDef(4, "Destination", STRING, "DESTINATION", false, -1),
		new DTOFieldDef(5, "CreationDateTime", LONG, "CREATION_TIME", false, -1),
		new DTOFieldDef(6, "Retry", INTEGER, "RETRY", false, -1),
		new DTOFieldDef(7, "Called", STRING, "CALLED_AE", false, -1),
		new DTOFieldDef(8, "Calling", STRING, "CALLING_AE", false, -1),
		new DTOFieldDef(9, "ForwardGroup", STRING, "FORWARD_GROUP", false, -1),
		new DTOFieldDef(10, "ForwardType", STRING, "FORWARD_TYPE", false, -1),
		new DTOFieldDef(11, "TouchedDateTime", LONG, "TOUCHED_TIME", false, -1),
		new DTOFieldDef(12, "LastErr", STRING, "LAST_ERROR", false, -1),
		new DTOFieldDef(13, "OrderStatus", STRING, "ORDER_STATUS", false, -1),
		new DTOFieldDef(14, "TransactionID", STRING, "TRANSACTION_ID", false, -1),
		new DTOFieldDef(15, "InstCnt", INTEGER, "INST_CNT", false, -1),
		new DTOFieldDef(18, "PatUid", STRING, "PAT_UID", false, -1) };

	public ForwardDtoHandle() {
		super("ForwardDto", 40, DtoCreatorFacArchive.GROUP_INDEX, "FORWARD_ORDER", FIELDS);
	}

	public DtoBase getNewDto() {
		return new ForwardDto();
	}
}
