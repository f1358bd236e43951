/*
 * Holds one process-wide flag that is false until it is set; the static accessors use no
 * synchronization.
 */
package com.melvitro.cfg;

/**
 * Site wide settings.
 */
public class ConfigProps {

	private static boolean productiveSite = false;

	public static boolean isProductiveSite() {
		return productiveSite;
	}

	public static void setProductiveSite(boolean productive) {
		productiveSite = productive;
	}
}
