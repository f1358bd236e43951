/*
 * Replacement of the dcm4che 1.x class org.dcm4che.dict.TagDictionary (not served
 * by any registry): names and VRs of the attributes that ordinary image files carry.
 */
package org.dcm4che.dict;

import java.util.Hashtable;

public class TagDictionary {

	public static class Entry {
		public final int tag;
		public final String vr;
		public final String name;

		Entry(int tag, String vr, String name) {
			this.tag = tag;
			this.vr = vr;
			this.name = name;
		}
	}

	private Hashtable entries = new Hashtable();

	/**
	 * @param lines "ggggeeee VR Name" each
	 */
	public TagDictionary(String[] lines) {
		for (int i = 0; i < lines.length; i++) {
			int tag = (int) Long.parseLong(lines[i].substring(0, 8), 16);
			entries.put(Integer.valueOf(tag), new Entry(tag, lines[i].substring(9, 11), lines[i].substring(12)));
		}
	}

	/**
	 * The entry of the tag, null if it is not in the dictionary.
	 */
	public Entry lookup(int tag) {
		return (Entry) entries.get(Integer.valueOf(tag));
	}
}
