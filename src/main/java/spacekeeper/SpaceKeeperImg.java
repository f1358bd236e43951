/*
 * Measures the total and usable space of the disk under a path. It paints a bar showing the used
 * part, with marks for the low and high free-space limits, and keeps the result as JPEG bytes.
 * getSpaceKeeperImg returns this so the caller can read getImg right after; getImg is null before
 * the first call.
 */
package spacekeeper;

import com.spirit.generalpurpose.image.ImageIOUtil;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * Draws how full the disk that holds a store container is, with its
 * low and high water marks (free space in MB).
 */
public class SpaceKeeperImg {

	private byte[] img = null;

	public SpaceKeeperImg getSpaceKeeperImg(String path, String key, float lowMB, float highMB,
			int w, int h, float quality) throws Exception {
		File f = new File(path);
		float totalMB = f.getTotalSpace() / 1024f / 1024f;
		float usedMB = totalMB - f.getUsableSpace() / 1024f / 1024f;
		// File reports a total space of zero for a path that names no partition, and this check
		// catches that before the divisions below.
		if (totalMB <= 0) {
			throw new Exception("no disk found for " + path);
		}
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = bi.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, w, h);
		int barTop = h / 3;
		g.setColor(new Color(0, 160, 0));
		g.fillRect(0, barTop, w, h - barTop);
		g.setColor(new Color(200, 0, 0));
		// Example: 250 MB used of 1000 MB with w 200 paints the first 50 pixels red over the green
		// bar.
		g.fillRect(0, barTop, (int) (w * usedMB / totalMB), h - barTop);
		// the marks stand where the free space reaches low and high water
		g.setColor(Color.ORANGE);
		_mark(g, w, barTop, h, (totalMB - lowMB) / totalMB);
		g.setColor(Color.BLUE);
		_mark(g, w, barTop, h, (totalMB - highMB) / totalMB);
		g.setColor(Color.BLACK);
		// With 250 of 1000 MB the label reads the key, then 25% of 1 GB. The baseline sits just
		// above the bar but never higher than 10 pixels down.
		g.drawString(key + " " + Math.round(100 * usedMB / totalMB) + "% of "
				+ Math.round(totalMB / 1024) + " GB", 2, Math.max(barTop - 2, 10));
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIOUtil.encodeJPEG(out, bi, quality);
		img = out.toByteArray();
		return this;
	}

	private void _mark(Graphics2D g, int w, int top, int h, float part) {
		// Fractions outside 0 to 1, as when a limit exceeds the disk size, draw nothing. A
		// fraction of 0.9 with w 200 fills x 179 and 180.
		if (part < 0 || part > 1) return;
		int x = (int) (w * part);
		g.fillRect(Math.max(x - 1, 0), top, 2, h - top);
	}

	public byte[] getImg() {
		return img;
	}
}
