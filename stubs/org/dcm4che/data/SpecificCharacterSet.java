/*
 * Replacement of the dcm4che 1.x class org.dcm4che.data.SpecificCharacterSet (not
 * served by any registry): the character set that a data set's (0008,0005) names.
 */
package org.dcm4che.data;

import java.nio.charset.Charset;

public class SpecificCharacterSet {

	private static final String[][] CODES = { { "ISO_IR 192", "UTF-8" }, { "ISO_IR 100", "ISO-8859-1" },
			{ "ISO_IR 101", "ISO-8859-2" }, { "ISO_IR 144", "ISO-8859-5" }, { "ISO_IR 126", "ISO-8859-7" },
			{ "ISO_IR 138", "ISO-8859-8" }, { "ISO_IR 148", "ISO-8859-9" }, { "GB18030", "GB18030" } };

	private Charset charset;

	private SpecificCharacterSet(Charset charset) {
		this.charset = charset;
	}

	/**
	 * The character set of the defined term; the default repertoire for any other.
	 */
	public static SpecificCharacterSet valueOf(String code) {
		for (int i = 0; i < CODES.length; i++) {
			if (CODES[i][0].equals(code)) return new SpecificCharacterSet(Charset.forName(CODES[i][1]));
		}
		return new SpecificCharacterSet(Charset.forName("ISO-8859-1"));
	}

	public String decode(byte[] b) {
		return new String(b, charset);
	}
}
