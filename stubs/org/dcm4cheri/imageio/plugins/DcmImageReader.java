/*
 * Replacement of the dcm4che 1.x DICOM image reader (not served by any registry):
 * decodes uncompressed pixel data of 8 or 16 bits allocated, signed or unsigned,
 * MONOCHROME1, MONOCHROME2 or RGB, any frame, windowed by the file's window centre
 * and width when present, else by the frame's own range.
 */
package org.dcm4cheri.imageio.plugins;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Iterator;

import javax.imageio.IIOException;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.ImageInputStream;

import org.dcm4che.data.Dataset;
import org.dcm4che.dict.Tags;

class DcmImageReader extends ImageReader {

	private Dataset ds = null;

	DcmImageReader(ImageReaderSpi spi) {
		super(spi);
	}

	public void setInput(Object input, boolean seekForwardOnly, boolean ignoreMetadata) {
		super.setInput(input, seekForwardOnly, ignoreMetadata);
		ds = null;
	}

	private Dataset _ds() throws IOException {
		if (ds != null) return ds;
		final ImageInputStream iis = (ImageInputStream) getInput();
		InputStream in = new InputStream() {
			public int read() throws IOException {
				return iis.read();
			}

			public int read(byte[] b, int off, int len) throws IOException {
				return iis.read(b, off, len);
			}
		};
		Dataset d = new Dataset();
		d.readFile(new BufferedInputStream(in), -1);
		String ts = d.getFileMetaInfo().getString(Tags.TransferSyntaxUID);
		if (!Dataset.IMPLICIT_VR_LITTLE_ENDIAN.equals(ts) && !Dataset.EXPLICIT_VR_LITTLE_ENDIAN.equals(ts)) {
			throw new IIOException("compressed transfer syntax not supported: " + ts);
		}
		ds = d;
		return ds;
	}

	/**
	 * The first value of the attribute as a number, def if it is missing.
	 */
	private double _num(int tag, double def) throws IOException {
		String s = _ds().getString(tag);
		return s == null || s.length() == 0 ? def : Double.parseDouble(s.split("\\\\")[0].trim());
	}

	public int getNumImages(boolean allowSearch) throws IOException {
		return (int) _num(Tags.NumberOfFrames, 1);
	}

	public int getWidth(int index) throws IOException {
		return (int) _num(Tags.Columns, 0);
	}

	public int getHeight(int index) throws IOException {
		return (int) _num(Tags.Rows, 0);
	}

	public Iterator getImageTypes(int index) throws IOException {
		int type = _num(Tags.SamplesPerPixel, 1) == 3 ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_BYTE_GRAY;
		return Collections.singletonList(ImageTypeSpecifier.createFromBufferedImageType(type)).iterator();
	}

	/**
	 * Stream metadata is always null in this stub, whereas dcm4che's reader returns a DcmMetadata
	 * that holds the parsed data set.
	 */
	public IIOMetadata getStreamMetadata() {
		return null;
	}

	public IIOMetadata getImageMetadata(int index) {
		return null;
	}

	public BufferedImage read(int index, ImageReadParam param) throws IOException {
		if (index < 0 || index >= getNumImages(true)) throw new IndexOutOfBoundsException("no frame " + index);
		int rows = getHeight(index);
		int cols = getWidth(index);
		int spp = (int) _num(Tags.SamplesPerPixel, 1);
		int bpp = (int) _num(Tags.BitsAllocated, 8) / 8;
		boolean signed = _num(Tags.PixelRepresentation, 0) == 1;
		byte[] px = _ds().get(Tags.PixelData).getBytes();
		int off = index * rows * cols * spp * bpp;
		int xs = param == null ? 1 : param.getSourceXSubsampling();
		int ys = param == null ? 1 : param.getSourceYSubsampling();
		int xo = param == null ? 0 : param.getSubsamplingXOffset();
		int yo = param == null ? 0 : param.getSubsamplingYOffset();
		int w = (cols - xo + xs - 1) / xs;
		int h = (rows - yo + ys - 1) / ys;
		if (spp == 3) {
			boolean planar = _num(Tags.PlanarConfiguration, 0) == 1;
			BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					int p = (yo + y * ys) * cols + xo + x * xs;
					int rgb = 0;
					for (int k = 0; k < 3; k++) {
						rgb = (rgb << 8) | (px[off + (planar ? k * rows * cols + p : p * 3 + k)] & 0xFF);
					}
					bi.setRGB(x, y, rgb);
				}
			}
			return bi;
		}
		double slope = _num(Tags.RescaleSlope, 1);
		double intercept = _num(Tags.RescaleIntercept, 0);
		double lo, hi;
		if (_ds().getString(Tags.WindowCenter) != null && _ds().getString(Tags.WindowWidth) != null) {
			double c = _num(Tags.WindowCenter, 0);
			double ww = _num(Tags.WindowWidth, 1);
			lo = c - ww / 2;
			hi = c + ww / 2;
		} else {
			lo = Double.MAX_VALUE;
			hi = -Double.MAX_VALUE;
			for (int p = 0; p < rows * cols; p++) {
				double v = _sample(px, off + p * bpp, bpp, signed) * slope + intercept;
				lo = Math.min(lo, v);
				hi = Math.max(hi, v);
			}
		}
		boolean invert = "MONOCHROME1".equals(_ds().getString(Tags.PhotometricInterpretation));
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int p = (yo + y * ys) * cols + xo + x * xs;
				double v = _sample(px, off + p * bpp, bpp, signed) * slope + intercept;
				int g = hi > lo ? (int) Math.round(Math.max(0, Math.min(1, (v - lo) / (hi - lo))) * 255) : 0;
				bi.getRaster().setSample(x, y, 0, invert ? 255 - g : g);
			}
		}
		return bi;
	}

	private int _sample(byte[] px, int p, int bpp, boolean signed) {
		if (bpp == 1) return signed ? px[p] : px[p] & 0xFF;
		int v = (px[p] & 0xFF) | ((px[p + 1] & 0xFF) << 8);
		return signed ? (short) v : v;
	}
}
