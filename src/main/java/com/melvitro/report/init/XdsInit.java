package com.melvitro.report.init;

import com.melvitro.report.util.HtmlStringMapper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * This class is the access to the xds config file (reading and accessing 
 * parameters). 
 *
 *
 */
public class XdsInit {

	private static final String XDS_SERVLET_PROPERTY_FILE_NAME = "xds_servlet.properties";
	private Properties props = null;

	/**
	 * Constructor calls _init().
	 */
	public XdsInit() {
		_init();
	}

	/**
	 * Repeat the reading of the xds_servlet.properties file.
	 */
	public void _init() {
		// Replaces props as a whole, so entries removed from the file disappear after a reload.
		loadPropertiesInternal();
	}

	/**
	 * Returns the value of the property with given name (if not found or 
	 * empty, default is returned).
	 * @param key Name of property in xds property file.
	 * @param defaultValue Value to be returned if property doesn't exist.
	 * @return value of property 'key' (if exists or not empty), else default.
	 */
	public String getProperty(String key, String defaultValue) {
		String ret;
		ret = props.getProperty(key);
		// An empty value counts as missing, so a line "key=" in the file yields the default.
		if ((ret == null) || (ret.length() == 0)) {
			ret = defaultValue;
		}
		return ret;
	}

	/**
	 * This methode lists the given registry map in XML format to the
	 * given output stream where browsers can read it.
	 * It creates an "XdsRegistryUrl" element and multiple items like
	 * <item text="name" value="url"></item>.
	 * @param data Map with xds configurations from property file.
	 * @param out Output stream to write xml.
	 * @exception Exception Throws all Exceptions.
	 */
	public void writeXdsRegistryUrl(Map data, OutputStream out) 
																				throws Exception {
		String header = "<?xml version=\"1.0\" ?>\n";
		out.write(header.getBytes());
		header = "<XdsRegistryUrl id=\"XdsRegistryUrl\">\n";
		out.write(header.getBytes());
		// With the TreeMap from getXdsRegUrl, items are written sorted by registry name.
		Iterator en = data.keySet().iterator();
		while (en.hasNext()) {
			String key = (String) en.next();
			String value = _getURI((String) data.get(key));
			String block = "<item text=\""+HtmlStringMapper.mapToHtml(key)+"\" value=\""+value+"\"></item>\n";
			System.out.println(block);
			out.write(block.getBytes());
		}
		header = "</XdsRegistryUrl>\n";
		out.write(header.getBytes());
		out.flush();
	}

	/**
	 * This method escapes (if needed) normal strings for xml
	 * and replaces every "&" of the result with "@_".
	 */
	private String _getURI(String val) {
		if ((val == null) || (val.length() == 0)) {
			return val;
		}
		val = HtmlStringMapper.mapToHtml(val);
		// After mapToHtml every "&" starts an entity, so "a&b" becomes "a&amp;b" and then
		// "a@_amp;b"; the written value has no raw ampersand.
		return val.replaceAll("&", "@_");
	}

	/** 
	 * This method returns the URI belonging to the repUID.
	 * @param repuid the requested repository unique id.
	 * @return The URI of the repository (as string).
	 * @exception Exception Throws all Exceptions.
	 */
	public String getURIforRepUID(String repuid) throws Exception {
		// Looks up "repuid_<repuid>", e.g. repuid "1.2.3" reads key "repuid_1.2.3".
		String id = "repuid_"+repuid;
		String value = props.getProperty(id);
		if ((value == null) || (value.length() == 0)) {
			throw new Exception("Can't find entry ("+id+") for URI/repuid"+
			  " mapping (file:"+XDS_SERVLET_PROPERTY_FILE_NAME+
				") ! ");
		}
		return value;
	}

	/** 
	 * This method returns the URI belonging to the AE title.
	 * @param aet the requested AE title.
	 * @return The URI of the repository (as string).
	 * @exception Exception Throws all Exceptions.
	 */
	public String getURIforAET(String aet) throws Exception {
		String id = "aet_"+aet;
		String value = props.getProperty(id);
		if ((value == null) || (value.length() == 0)) {
			throw new Exception("Can't find entry ("+id+") for URI/AET"+
			  " mapping (file:"+XDS_SERVLET_PROPERTY_FILE_NAME+
				") ! ");
		}
		return value;
	} 

	/**
	 * This methode returns a (sorted) map of all registry names as 
	 * key and URL as value. This will read the registry_url_X entries
	 * which needs the syntax: registry_url_X=registry_name,registry_url
	 */
	public Map getXdsRegUrl() {
		String id = "registry_url_";
		TreeMap data = new TreeMap();
		// Reads registry_url_0 upward and stops at the first missing or empty entry, so numbering
		// must run without gaps from 0; at most 100 entries (0 to 99) are read.
		for (int i = 0 ; i < 100 ; i++) {
			String key = id + i;
			String value = props.getProperty(key);
			if ((value == null) || (value.length() == 0)) {
				break;
			}
			int index = value.indexOf(",");
			if (index == -1) continue; // no name,url pair
			String name = value.substring(0, index);
			String url = value.substring(index+1);
			data.put(name, url);
		}
		return data;
	}

	/**
	 * Load the xds_servlet.properties file from the location given by the 
	 * key: jboss.server.config.url (no jboss: xds_servlet.properties).
	 * On failure the file is read from the classpath instead.
	 * This is private and only internal usage (therefore we don't throw
	 * exeptions)!
	 */	
	private void loadPropertiesInternal() {
		try {
			// If jboss.server.config.url is unset, the path becomes
			// "xds_servlet.properties/xds_servlet.properties", which has no protocol, so new URL
			// throws MalformedURLException and the classpath copy is used instead.
			String path = System.getProperty("jboss.server.config.url",
			  XDS_SERVLET_PROPERTY_FILE_NAME);
			InputStream is = new URL(path + "/" + 
			  XDS_SERVLET_PROPERTY_FILE_NAME).openStream();
			props = new Properties();
			try {
				props.load(is);
			} finally {
				is.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure on the URL path falls back to the classpath copy, which is empty
			// Properties if that also fails, so props is never null after construction.
			props = defaultProperties();
		} 
	}
     
  /**
	 * Load the properties from the classpath; empty properties
	 * are returned if that fails.
	 */
	private Properties defaultProperties() {
		Properties defaultProps = new Properties();
		try {
			InputStream is = getClass().getClassLoader()
					.getResourceAsStream(XDS_SERVLET_PROPERTY_FILE_NAME);
      if (is == null) {
				throw new Exception ("Property file " + 
						XDS_SERVLET_PROPERTY_FILE_NAME + " not found in classpath");
      }
      try {
				defaultProps.load(is);
			} finally {
				is.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println("Ignoring " + XDS_SERVLET_PROPERTY_FILE_NAME 
					+ " due to exception " + e.toString());
		}
		return defaultProps;
	}

}
