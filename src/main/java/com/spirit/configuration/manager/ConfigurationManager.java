/*
 * Opens the device's XML file, parses it with a fresh DOM builder and wraps the root element.
 * Nothing is cached, so the reload method simply reads and parses the file again.
 */
package com.spirit.configuration.manager;

import com.spirit.configuration.Configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads the additional configuration of a device: the file &lt;device&gt;.xml
 * in the folder named by the system property "spirit.config.dir", else
 * the copy on the classpath.
 */
public class ConfigurationManager {

	public static final String CONFIG_DIR_PROPERTY = "spirit.config.dir";

	public Configuration getAdditionalDeviceConfigurationFor(String device, String host) throws Exception {
		String name = device + ".xml";
		String dir = System.getProperty(CONFIG_DIR_PROPERTY);
		InputStream in = null;
		// The folder copy is used only when the property is set and the file exists there.
		// Otherwise the classpath is tried, and a missing resource gives a null stream.
		if (dir != null && new File(dir, name).isFile()) {
			in = new FileInputStream(new File(dir, name));
		} else {
			in = getClass().getClassLoader().getResourceAsStream(name);
		}
		if (in == null) {
			throw new Exception("configuration not found: " + name);
		}
		try {
			return new Configuration(DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(in).getDocumentElement());
		} finally {
			// The stream is closed whether parsing succeeds or throws.
			in.close();
		}
	}

	public Configuration reloadAdditionalDeviceConfigurationFor(String device, String host) throws Exception {
		return getAdditionalDeviceConfigurationFor(device, host);
	}
}
