/*
 * Replacement of the dcm4che 1.x class org.dcm4che.dict.Tags (not served by any
 * registry): the tags this project names.
 */
package org.dcm4che.dict;

/**
 * Holds only the handful of tags this project uses, unlike dcm4che's Tags, which names every
 * attribute of its dictionary.
 */
public class Tags {

	public static final int TransferSyntaxUID = 0x00020010;
	public static final int SpecificCharacterSet = 0x00080005;
	public static final int SamplesPerPixel = 0x00280002;
	public static final int PhotometricInterpretation = 0x00280004;
	public static final int PlanarConfiguration = 0x00280006;
	public static final int NumberOfFrames = 0x00280008;
	public static final int Rows = 0x00280010;
	public static final int Columns = 0x00280011;
	public static final int BitsAllocated = 0x00280100;
	public static final int PixelRepresentation = 0x00280103;
	public static final int WindowCenter = 0x00281050;
	public static final int WindowWidth = 0x00281051;
	public static final int RescaleIntercept = 0x00281052;
	public static final int RescaleSlope = 0x00281053;
	public static final int PixelData = 0x7FE00010;
	public static final int ItemDelimitationItem = 0xFFFEE00D;
	public static final int SeqDelimitationItem = 0xFFFEE0DD;

	/**
	 * The tag as (gggg,eeee).
	 */
	public static String toString(int tag) {
		return String.format("(%04X,%04X)", tag >>> 16, tag & 0xFFFF);
	}
}
