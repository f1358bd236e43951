/*
 * Replacement of the dcm4che 1.x class org.dcm4che.dict.VRs (not served by any
 * registry): value representations as ints made of their two letters.
 */
package org.dcm4che.dict;

public class VRs {

	public static final int AE = ('A' << 8) | 'E', AS = ('A' << 8) | 'S', AT = ('A' << 8) | 'T',
			CS = ('C' << 8) | 'S', DA = ('D' << 8) | 'A', DS = ('D' << 8) | 'S', DT = ('D' << 8) | 'T',
			FD = ('F' << 8) | 'D', FL = ('F' << 8) | 'L', IS = ('I' << 8) | 'S', LO = ('L' << 8) | 'O',
			LT = ('L' << 8) | 'T', OB = ('O' << 8) | 'B', OD = ('O' << 8) | 'D', OF = ('O' << 8) | 'F',
			OL = ('O' << 8) | 'L', OW = ('O' << 8) | 'W', PN = ('P' << 8) | 'N', SH = ('S' << 8) | 'H',
			SL = ('S' << 8) | 'L', SQ = ('S' << 8) | 'Q', SS = ('S' << 8) | 'S', ST = ('S' << 8) | 'T',
			TM = ('T' << 8) | 'M', UC = ('U' << 8) | 'C', UI = ('U' << 8) | 'I', UL = ('U' << 8) | 'L',
			UN = ('U' << 8) | 'N', UR = ('U' << 8) | 'R', US = ('U' << 8) | 'S', UT = ('U' << 8) | 'T';

	public static String toString(int vr) {
		return "" + (char) (vr >> 8) + (char) (vr & 0xFF);
	}

	public static int valueOf(String vr) {
		return (vr.charAt(0) << 8) | vr.charAt(1);
	}

	/**
	 * True for the VRs whose explicit encoding has a 4 byte length.
	 */
	public static boolean isLengthField32Bit(int vr) {
		return vr == OB || vr == OD || vr == OF || vr == OL || vr == OW || vr == SQ || vr == UC
				|| vr == UN || vr == UR || vr == UT;
	}
}
