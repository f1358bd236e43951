/*
 * Checks that HtmlStringMapper escapes the ampersand before the other characters, writes umlauts
 * and sharp s as numeric references, passes null through, and decodes named entities with the
 * ampersand last.
 */
package com.melvitro.report.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class HtmlStringMapperTest {

	@Test
	public void mapsToHtmlWithAmpersandFirstAndNumericUmlauts() {
		// The ampersand is escaped first, so the &lt; already in the input becomes &amp;lt; and is
		// not left as an entity.
		assertEquals("&amp;lt; &lt;a&gt; &apos;&quot; &#196;&#252;&#223;", HtmlStringMapper.mapToHtml("&lt; <a> '\" Äüß"));
		assertNull(HtmlStringMapper.mapToHtml(null));
	}

	@Test
	public void mapsBackDecodingAmpersandLast() {
		assertEquals("&lt; <a> '\" Äüß", HtmlStringMapper.mapToString("&amp;lt; &lt;a&gt; &apos;&quot; &Auml;&uuml;&szlig;"));
		// numeric references are not decoded
		assertEquals("&#196;", HtmlStringMapper.mapToString("&#196;"));
	}
}
