/*
 * Resolves includes and imports for the stylesheets run by CreateXDM. Names longer than one
 * character are looked up on the classpath under web/xsl, then under web/xsl/img, while shorter
 * ones resolve against base.
 */
package com.melvitro.report.xdm;

import java.io.InputStream;
import java.net.URL;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

public class UriRes implements URIResolver  {

	
	
	/**
	 * Returning null, including after a logged exception, leaves resolution to the processor's
	 * default.
	 */
	public Source resolve(String href,String base) throws TransformerException {
		try {
			URL u = null;
			if (href == null || href.length() <= 1) {
				URL context = new URL(base);
				u = new URL(context,href);
			} else {
				u = getClass().getClassLoader().getResource(
					"web/xsl/" + href);
				
				if (u == null) {
					u = getClass().getClassLoader().getResource(
						"web/xsl/img/" + href);
				}
			}
			System.out.println("HREF:"+href +" base:"+base+" URL:"+u);
			if(u == null)
				return null;
			InputStream in = u.openStream();
			return new StreamSource(in, u.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

}
