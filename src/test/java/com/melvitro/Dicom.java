/*
 * Builds DICOM Part 10 byte arrays from small pieces, all joined with cat in the order given. el
 * writes one element in implicit or explicit VR form, and sq and item nest sequences. file adds
 * the preamble and the file meta group, and image assembles a monochrome pixel data set.
 */
package com.melvitro;

import java.io.ByteArrayOutputStream;

/**
 * Writes small DICOM Part 10 files for the tests.
 */
public class Dicom {

	public static final String IMPLICIT = "1.2.840.10008.1.2";
	public static final String EXPLICIT = "1.2.840.10008.1.2.1";

	public static byte[] cat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < parts.length; i++) out.write(parts[i], 0, parts[i].length);
		return out.toByteArray();
	}

	public static byte[] le(long v, int n) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++) b[i] = (byte) (v >> (8 * i));
		return b;
	}

	/** Text padded to an even length. */
	public static byte[] text(String s) {
		return (s.length() % 2 == 0 ? s : s + " ").getBytes();
	}

	public static byte[] us(int... v) {
		byte[] b = new byte[0];
		for (int i = 0; i < v.length; i++) b = cat(b, le(v[i], 2));
		return b;
	}

	/** An element; len -1 writes the undefined length and leaves the delimiter to the caller. */
	public static byte[] el(boolean explicit, int tag, String vr, byte[] value, long len) {
		// The group goes first, then the element, each little-endian, so tag 0x00280010 becomes
		// bytes 28 00 10 00.
		byte[] t = cat(le(tag >>> 16, 2), le(tag & 0xFFFF, 2));
		if (!explicit) return cat(t, le(len, 4), value);
		// These VRs take two reserved zero bytes and a 4-byte length. All other VRs have a 2-byte
		// length.
		if ("OB OW SQ UN UT".contains(vr)) return cat(t, vr.getBytes(), le(0, 2), le(len, 4), value);
		return cat(t, vr.getBytes(), le(len, 2), value);
	}

	public static byte[] el(boolean explicit, int tag, String vr, byte[] value) {
		return el(explicit, tag, vr, value, value.length);
	}

	/** A sequence of undefined length with items of undefined length. */
	public static byte[] sq(boolean explicit, int tag, byte[]... items) {
		// Length 0xFFFFFFFF means undefined. Each item opens with the item tag and an undefined
		// length and closes with a zero-length item delimiter, and a sequence delimiter ends the
		// whole sequence.
		byte[] b = el(explicit, tag, "SQ", new byte[0], 0xFFFFFFFFL);
		for (int i = 0; i < items.length; i++) {
			b = cat(b, le(0xE000FFFEL, 4), le(0xFFFFFFFFL, 4), items[i], le(0xE00DFFFEL, 4), le(0, 4));
		}
		return cat(b, le(0xE0DDFFFEL, 4), le(0, 4));
	}

	/** An item of defined length, for a sequence of defined length. */
	public static byte[] item(byte[] content) {
		return cat(le(0xE000FFFEL, 4), le(content.length, 4), content);
	}

	public static byte[] file(String ts, byte[]... dataset) {
		// The meta group is always explicit VR. An odd-length UID gets one zero byte, so IMPLICIT,
		// at 17 characters, becomes 18 bytes.
		byte[] meta = cat(el(true, 0x00020001, "OB", new byte[] { 0, 1 }), el(true, 0x00020010, "UI", cat(ts.getBytes(), new byte[ts.length() % 2])));
		// The group length element holds the byte count of the meta elements that follow it.
		return cat(new byte[128], "DICM".getBytes(), el(true, 0x00020000, "UL", le(meta.length, 4)), meta, cat(dataset));
	}

	/** A monochrome image of frames x rows x cols samples (16 bits if bits is 16). */
	public static byte[] image(String ts, int rows, int cols, int bits, String photometric, int frames, int[] samples, byte[]... extra) {
		boolean ex = !IMPLICIT.equals(ts);
		byte[] px = new byte[0];
		// Each sample takes bits/8 bytes: two for 16 bits, one for 8.
		for (int i = 0; i < samples.length; i++) px = cat(px, le(samples[i], bits / 8));
		// Pixel representation is 1 for 16 bits and 0 otherwise. extra is placed before the pixel
		// data, so its tags must fall between these elements to keep ascending tag order.
		return file(ts, el(ex, 0x00280002, "US", us(1)), el(ex, 0x00280004, "CS", text(photometric)),
				el(ex, 0x00280008, "IS", text("" + frames)), el(ex, 0x00280010, "US", us(rows)), el(ex, 0x00280011, "US", us(cols)),
				el(ex, 0x00280100, "US", us(bits)), el(ex, 0x00280103, "US", us(bits == 16 ? 1 : 0)), cat(extra),
				el(ex, 0x7FE00010, bits == 16 ? "OW" : "OB", px));
	}
}
