package com.melvitro.report.util;

/** 
 * This class contains static methods for converting
 * normal strings to html strings with escape characters
 * and back to normal text.
 *
 */
public class HtmlStringMapper {


	/**
	 * Convert a java string to a html string.
	 * switch &, ', <, > and " individual with
	 * &amp;, &apos;, &lt;, &gt; and &quot;<br>
	 * Others to translate to html:<br>
	 * Umlaute<br>
	 * Ä = &#196;<br>
	 * Ö = &#214;<br>
	 * Ü = &#220;<br>
	 * ä = &#228;<br>
	 * ö = &#246;<br>
	 * ü = &#252;<br>
	 * ß = &#223;<br>
	 * @param normal_string Java string to translate.
	 * @return Html string.
	 */
	public static String mapToHtml(String normal_string) {
		// Null passes through unchanged.
		if (normal_string == null) {
			return null;
		}
		// "&" must be replaced first; done later, it would re-escape the entities added below,
		// turning "<" into "&amp;lt;".
		normal_string = normal_string.replaceAll("&", "&amp;");
		// replaceAll takes a regex; these patterns contain no metacharacters, and a new pattern
		// that does must be quoted.
		normal_string = normal_string.replaceAll("'", "&apos;");
		normal_string = normal_string.replaceAll("<", "&lt;");
		normal_string = normal_string.replaceAll(">", "&gt;");
		normal_string = normal_string.replaceAll("\"", "&quot;");
		// Umlauts are written as numeric references; mapToString decodes only the named forms such
		// as &Auml;.
		normal_string = normal_string.replaceAll("Ä", "&#196;");
		normal_string = normal_string.replaceAll("Ö", "&#214;");
		normal_string = normal_string.replaceAll("Ü", "&#220;");
		normal_string = normal_string.replaceAll("ä", "&#228;");
		normal_string = normal_string.replaceAll("ö", "&#246;");
		normal_string = normal_string.replaceAll("ü", "&#252;");
		normal_string = normal_string.replaceAll("ß", "&#223;");
		return normal_string;
	}

	/**
	 * Convert a html code string to a java string.
	 * The following &amp; codes will be converted:<br>
	 * &amp;amp; to &<br>
	 * &amp;apos; to '<br>
	 * &amp;lt; to <<br>
	 * &amp;gt; to ><br>
	 * &amp;quot; to "<br>
	 * Others to translate to unicode:<br>
	 * Umlaute<br>
	 * &amp;Auml; = Ä<br>
	 * &amp;Ouml; = Ö<br>
	 * &amp;Uuml; = Ü<br>
	 * &amp;auml; = ä<br>
	 * &amp;ouml; = ö<br>
	 * &amp;uuml; = ü<br>
	 * &amp;szlig; = ß<br>
	 * @param html_string Html code as string.
	 * @return String with unicode.
	 */
	public static String mapToString(String html_string) {
		if (html_string == null) {
			return null;
		}
		html_string = html_string.replaceAll("&apos;", "'");
		html_string = html_string.replaceAll("&lt;", "<");
		html_string = html_string.replaceAll("&gt;", ">");
		html_string = html_string.replaceAll("&quot;", "\"");
		html_string = html_string.replaceAll("&Auml;", "Ä");
		html_string = html_string.replaceAll("&Ouml;", "Ö");
		html_string = html_string.replaceAll("&Uuml;", "Ü");
		html_string = html_string.replaceAll("&auml;", "ä");
		html_string = html_string.replaceAll("&ouml;", "ö");
		html_string = html_string.replaceAll("&uuml;", "ü");
		html_string = html_string.replaceAll("&szlig;", "ß");
		// "&amp;" last, so escaped entities are not decoded twice
		html_string = html_string.replaceAll("&amp;", "&");
		return html_string;
	}

}
