/*
 * Replacement of the dcm4che 1.x class org.dcm4che.data.Dataset (not served by any
 * registry): the attributes of a DICOM data set in file order, read from a Part 10
 * file (preamble, DICM, the file meta group in explicit VR little endian, then the
 * data set in implicit or explicit VR little endian), with sequences and items of
 * defined and undefined length.
 */
package org.dcm4che.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Vector;

import org.dcm4che.dict.TagDictionary;
import org.dcm4che.dict.Tags;
import org.dcm4che.dict.VRs;
import org.dcm4cheri.dict.DictionaryFactoryImpl;

public class Dataset {

	public static final String IMPLICIT_VR_LITTLE_ENDIAN = "1.2.840.10008.1.2";
	public static final String EXPLICIT_VR_LITTLE_ENDIAN = "1.2.840.10008.1.2.1";

	private static final long UNDEFINED = 0xFFFFFFFFL;
	private static final TagDictionary dict = new DictionaryFactoryImpl().getDefaultTagDictionary();

	Vector elements = new Vector();
	private FileMetaInfo fileMetaInfo = null;

	public Iterator iterator() {
		return elements.iterator();
	}

	public FileMetaInfo getFileMetaInfo() {
		return fileMetaInfo;
	}

	public DcmElement get(int tag) {
		for (int i = 0; i < elements.size(); i++) {
			DcmElement el = (DcmElement) elements.elementAt(i);
			if (el.tag() == tag) return el;
		}
		return null;
	}

	/**
	 * The value of the attribute as text, null if it is missing.
	 */
	public String getString(int tag) {
		DcmElement el = get(tag);
		return el == null ? null : el.getString(getSpecificCharacterSet());
	}

	/**
	 * The character set of (0008,0005), null if the data set names none.
	 */
	public SpecificCharacterSet getSpecificCharacterSet() {
		DcmElement el = get(Tags.SpecificCharacterSet);
		return el == null ? null : SpecificCharacterSet.valueOf(el.getString(null));
	}

	/**
	 * Reads a Part 10 file up to the attribute stopTag (not included); -1 reads all.
	 */
	public void readFile(InputStream in, int stopTag) throws IOException {
		DataInputStream din = new DataInputStream(in);
		byte[] preamble = new byte[132];
		din.readFully(preamble);
		if (!"DICM".equals(new String(preamble, 128, 4, "ISO-8859-1"))) {
			throw new IOException("not a DICOM file: no DICM prefix");
		}
		// (0002,0000) UL: the length of the rest of the meta group
		if (_tag(din) != 0x00020000L || din.readUnsignedShort() != VRs.UL) {
			throw new IOException("not a DICOM file: no file meta group length");
		}
		din.skipBytes(2);
		byte[] len = _bytes(din, 4);
		fileMetaInfo = new FileMetaInfo();
		fileMetaInfo.elements.addElement(new DcmElement(0x00020000, VRs.UL, len, null));
		_read(_stream(din, _u32(new DataInputStream(new ByteArrayInputStream(len)))), fileMetaInfo, true, -1);
		String ts = fileMetaInfo.getString(Tags.TransferSyntaxUID);
		if (ts == null || ts.equals("1.2.840.10008.1.2.2") || ts.equals("1.2.840.10008.1.2.1.99")) {
			throw new IOException("transfer syntax not supported: " + ts);
		}
		_read(din, this, !IMPLICIT_VR_LITTLE_ENDIAN.equals(ts), stopTag);
	}

	/**
	 * Reads attributes into ds until the end of in, an item delimiter or stopTag.
	 */
	private static void _read(DataInputStream in, Dataset ds, boolean explicit, int stopTag) throws IOException {
		while (true) {
			long tag = _tag(in);
			if (tag == -1) return;
			if (tag == (Tags.ItemDelimitationItem & 0xFFFFFFFFL)) {
				in.skipBytes(4);
				return;
			}
			if (stopTag != -1 && tag >= (stopTag & 0xFFFFFFFFL)) return;
			int vr;
			long len;
			if (explicit) {
				vr = in.readUnsignedShort();
				if (VRs.isLengthField32Bit(vr)) {
					in.skipBytes(2);
					len = _u32(in);
				} else {
					len = _u16(in);
				}
			} else {
				len = _u32(in);
				TagDictionary.Entry e = dict.lookup((int) tag);
				vr = e != null ? VRs.valueOf(e.vr) : len == UNDEFINED ? VRs.SQ : VRs.UN;
			}
			if (vr == VRs.SQ) {
				Vector items = new Vector();
				DataInputStream sin = len == UNDEFINED ? in : _stream(in, len);
				for (long t = _tag(sin); t != -1 && t != (Tags.SeqDelimitationItem & 0xFFFFFFFFL); t = _tag(sin)) {
					long ilen = _u32(sin);
					Dataset item = new Dataset();
					_read(ilen == UNDEFINED ? sin : _stream(sin, ilen), item, explicit, -1);
					items.addElement(item);
				}
				if (len == UNDEFINED) in.skipBytes(4);
				ds.elements.addElement(new DcmElement((int) tag, vr, null, items));
			} else if (len == UNDEFINED) {
				// encapsulated fragments up to the sequence delimiter
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				for (long t = _tag(in); t != (Tags.SeqDelimitationItem & 0xFFFFFFFFL); t = _tag(in)) {
					out.write(_bytes(in, _u32(in)));
				}
				in.skipBytes(4);
				ds.elements.addElement(new DcmElement((int) tag, vr, out.toByteArray(), null));
			} else {
				ds.elements.addElement(new DcmElement((int) tag, vr, _bytes(in, len), null));
			}
		}
	}

	private static DataInputStream _stream(DataInputStream in, long len) throws IOException {
		return new DataInputStream(new ByteArrayInputStream(_bytes(in, len)));
	}

	private static byte[] _bytes(DataInputStream in, long len) throws IOException {
		byte[] b = new byte[(int) len];
		in.readFully(b);
		return b;
	}

	private static int _u16(DataInputStream in) throws IOException {
		return in.readUnsignedByte() | (in.readUnsignedByte() << 8);
	}

	private static long _u32(DataInputStream in) throws IOException {
		return _u16(in) | ((long) _u16(in) << 16);
	}

	/**
	 * The next tag, -1 at the end of in.
	 */
	private static long _tag(DataInputStream in) throws IOException {
		int b = in.read();
		if (b == -1) return -1;
		long group = b | (in.readUnsignedByte() << 8);
		return (group << 16) | _u16(in);
	}
}
