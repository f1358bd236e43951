/*
 * Replacement of the dcm4che 1.x class org.dcm4che.data.DcmElement (not served by
 * any registry): one attribute of a data set, with its value or sequence items.
 */
package org.dcm4che.data;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Vector;

import org.dcm4che.dict.Tags;
import org.dcm4che.dict.VRs;

public class DcmElement {

	private int tag;
	private int vr;
	private byte[] value;
	private Vector items;

	DcmElement(int tag, int vr, byte[] value, Vector items) {
		this.tag = tag;
		this.vr = vr;
		this.value = value;
		this.items = items;
	}

	public int tag() {
		return tag;
	}

	public int vr() {
		return vr;
	}

	public byte[] getBytes() {
		return value;
	}

	/**
	 * The value as text, several values separated by '\'; null for a sequence.
	 */
	public String getString(SpecificCharacterSet cs) {
		if (vr == VRs.SQ) return null;
		ByteBuffer bb = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);
		int size = vr == VRs.US || vr == VRs.SS ? 2 : vr == VRs.FD ? 8
				: vr == VRs.UL || vr == VRs.SL || vr == VRs.FL || vr == VRs.AT ? 4 : 0;
		if (size == 0 && (vr == VRs.OB || vr == VRs.OW || vr == VRs.OF || vr == VRs.OD || vr == VRs.OL || vr == VRs.UN)) {
			String s = "";
			for (int i = 0; i < value.length; i++) s += (i == 0 ? "" : "\\") + String.format("%02X", value[i] & 0xFF);
			return s;
		}
		if (size == 0) {
			String s = cs != null ? cs.decode(value) : SpecificCharacterSet.valueOf(null).decode(value);
			return s.replaceAll("[\\s\\x00]+$", "");
		}
		String s = "";
		for (int i = 0; i + size <= value.length; i += size) {
			Object v = vr == VRs.US ? Integer.valueOf(bb.getShort(i) & 0xFFFF) : vr == VRs.SS ? Integer.valueOf(bb.getShort(i))
					: vr == VRs.UL ? Long.valueOf(bb.getInt(i) & 0xFFFFFFFFL) : vr == VRs.SL ? Integer.valueOf(bb.getInt(i))
					: vr == VRs.FL ? Float.valueOf(bb.getFloat(i)) : vr == VRs.FD ? Double.valueOf(bb.getDouble(i))
					: Tags.toString((bb.getShort(i) << 16) | (bb.getShort(i + 2) & 0xFFFF));
			s += (i == 0 ? "" : "\\") + v;
		}
		return s;
	}

	/**
	 * The number of items of a sequence, else the number of values.
	 */
	public int vm(SpecificCharacterSet cs) {
		if (vr == VRs.SQ) return items.size();
		String s = getString(cs);
		return s.length() == 0 ? 0 : s.split("\\\\", -1).length;
	}

	/**
	 * The item of a sequence, null if there is none at that index.
	 */
	public Dataset getItem(int index) {
		return items != null && index < items.size() ? (Dataset) items.elementAt(index) : null;
	}
}
