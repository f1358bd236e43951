/*
 * Encodes a BufferedImage as JPEG onto the caller's stream, using the first JPEG ImageWriter that
 * ImageIO offers, optionally with an explicit compression quality.
 */
package com.spirit.generalpurpose.image;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

public class ImageIOUtil {

	/**
	 * Writes the image as JPEG.
	 * @param quality 0.0 to 1.0; a negative quality means the writer's default.
	 */
	public static void encodeJPEG(OutputStream out, BufferedImage image, float quality) throws IOException {
		ImageWriter writer = (ImageWriter) ImageIO.getImageWritersByFormatName("jpeg").next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		// The writer applies setCompressionQuality only in MODE_EXPLICIT, so the two are set
		// together. For example, quality 0.75 switches to explicit mode at 0.75.
		if (quality >= 0) {
			param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			param.setCompressionQuality(quality);
		}
		ImageOutputStream ios = ImageIO.createImageOutputStream(out);
		try {
			writer.setOutput(ios);
			writer.write(null, new IIOImage(image, null, null), param);
		} finally {
			// Closing the image stream pushes out its buffered bytes, and dispose frees the
			// writer's resources, even when writing fails.
			ios.close();
			writer.dispose();
		}
	}
}
