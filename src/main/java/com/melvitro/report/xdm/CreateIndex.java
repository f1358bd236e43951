package com.melvitro.report.xdm;

import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * This class creates the html index.
 * The transformation is done with xslt.
 *
 */
public class CreateIndex {

	private String styleName = null;

	/**
	 * Constructor
	 */  
	public CreateIndex() {
		// Resource path derived from the package: "com.melvitro.report.xdm" gives
		// "com/melvitro/report/xdm/xslt/style1.xslt", with no leading slash since the class loader
		// resolves it.
		styleName = this.getClass().getPackage().getName();
		styleName = styleName.replaceAll("\\.", "/") +
		  "/xslt/style1.xslt";
	}

	/**
	 * Adds one file to the index. This method can be called
	 * one time for each file.
	 * @param xmlStream Input stream to read the content.
	 * @param htmlStream Output stream where to write.
	 * @exception Exception If a conversion problem occurs.
	 */
	public void add(InputStream xmlStream, 
	  OutputStream htmlStream) 
	  																throws Exception {
		_transformXML2HTML(xmlStream, htmlStream,
			styleName);
	}

	/*
	* Do the conversion with the given style file name.
	*/
	private void _transformXML2HTML(InputStream source, 
	  OutputStream target, String styleName)
	  	throws Exception {
		TransformerFactory tFactory = TransformerFactory.newInstance();
		// URIs referenced during the transformation are resolved through UriRes.
		tFactory.setURIResolver(new UriRes());
		Source xmlSource = new StreamSource(source);

		// Null when the stylesheet is not on the classpath.
		InputStream is = this.getClass().getClassLoader()
													.getResourceAsStream(styleName);
		System.out.println("is:"+is);
		Source xslSource = new StreamSource(is);
		try {
			// A new factory and compiled stylesheet are made on every call to add.
			Transformer xtransformer = tFactory.newTransformer(xslSource);
			xtransformer.transform(xmlSource, new StreamResult(target));
		} finally {
			// Only the stylesheet stream is closed here; source and target stay open for the
			// caller.
			if (is != null) is.close();
		}
	}
	
}
