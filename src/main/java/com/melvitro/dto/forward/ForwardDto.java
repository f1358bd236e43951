/*
 * Typed view of a forward order record. Each getter casts the value stored under a field index
 * from ForwardDtoHandle.FIELDS, and the two setters store boxed Integers under the Pk and Retry
 * indexes. The dictionary index 40 matches the one ForwardDtoHandle registers. The empty relation
 * map means no other DTO is tied to this one.
 */
package com.melvitro.dto.forward;

import com.melvitro.dto.base.DtoBase;

public class ForwardDto extends DtoBase {

	public ForwardDto() {
		super(ForwardDtoHandle.FIELDS);
	}

	public int getDtoDictIndex() {
		return 40;
	}

	public short[] getChildsParentsDictMap() {
		return new short[] { };
	}

	public Integer getPk() {
		return (Integer) getValue(0);
	}

	public String getCreationNode() {
		return (String) getValue(1);
	}

	public String getStyUid() {
		return (String) getValue(2);
	}

	public String getSerUid() {
		return (String) getValue(3);
	}

	public String getDestination() {
		return (String) getValue(4);
	}

	public Long getCreationDateTime() {
		return (Long) getValue(5);
	}

	public Integer getRetry() {
		return (Integer) getValue(6);
	}

	public String getCalled() {
		return (String) getValue(7);
	}

	public String getCalling() {
		return (String) getValue(8);
	}

	public String getForwardGroup() {
		return (String) getValue(9);
	}

	public String getForwardType() {
		return (String) getValue(10);
	}

	public Long getTouchedDateTime() {
		return (Long) getValue(11);
	}

	public String getLastErr() {
		return (String) getValue(12);
	}

	public String getOrderStatus() {
		return (String) getValue(13);
	}

	public String getTransactionID() {
		return (String) getValue(14);
	}

	public Integer getInstCnt() {
		return (Integer) getValue(15);
	}

	public String getPatUid() {
		// Index 18 rather than 16 because the indexes follow the DTOFieldDef entries, and those
		// skip 16 and 17.
		return (String) getValue(18);
	}

	public void setPk(String pk) {
		// Integer.valueOf throws NumberFormatException for text that is not a decimal integer.
		setDtoValueFast(0, Integer.valueOf(pk));
	}

	public void setRetry(int retry) {
		setDtoValueFast(6, Integer.valueOf(retry));
	}
}
