/*
 * Replacement of the dcm4che 1.x class org.dcm4cheri.imageio.plugins.DcmImageReaderSpi
 * (not served by any registry): the service provider of the DICOM image reader.
 */
package org.dcm4cheri.imageio.plugins;

import java.io.IOException;
import java.util.Locale;

import javax.imageio.ImageReader;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.ImageInputStream;

public class DcmImageReaderSpi extends ImageReaderSpi {

	public DcmImageReaderSpi() {
		super("dcm4che replacement", "1.0", new String[] { "DICOM" }, new String[] { "dcm" },
				new String[] { "application/dicom" }, DcmImageReader.class.getName(),
				new Class[] { ImageInputStream.class }, null, false, null, null, null, null, false, null, null,
				null, null);
	}

	public boolean canDecodeInput(Object source) throws IOException {
		ImageInputStream iis = (ImageInputStream) source;
		byte[] b = new byte[132];
		iis.mark();
		try {
			iis.readFully(b);
		} finally {
			iis.reset();
		}
		return "DICM".equals(new String(b, 128, 4, "ISO-8859-1"));
	}

	public ImageReader createReaderInstance(Object extension) {
		return new DcmImageReader(this);
	}

	public String getDescription(Locale locale) {
		return "DICOM image reader";
	}
}
