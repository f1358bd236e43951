/*
 * Starts the web app once in an embedded Jetty server and sends it GET requests, collecting
 * status, content type, cookies and body in a Response. The other helpers build on get. login
 * returns the cookie that Login sets. resetArchive, insert and archiveTree fill the archive tables
 * through servlets. all pulls regex groups out of replies.
 */
package com.melvitro;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Runs the web app from src/main/webapp (its web.xml) in-process for the tests.
 */
public class WebApp {

	private static Server server;

	public static synchronized int port() throws Exception {
		// The method is synchronized, so only the first caller starts the server and later calls
		// reuse it.
		if (server == null) {
			// Port 0 lets the system pick a free port, which is then read back from the connector.
			server = new Server(0);
			WebAppContext ctx = new WebAppContext("src/main/webapp", "/");
			// Parent-first loading makes the web app use the classes on the test classpath.
			ctx.setParentLoaderPriority(true);
			server.setHandler(ctx);
			server.start();
		}
		return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	public static class Response {
		public int status;
		public String contentType;
		public String setCookie;
		public byte[] body;

		public String text() {
			return new String(body);
		}
	}

	/** The login cookie of the stand-in's user admin. */
	public static String login() throws Exception {
		// Returns the name=value cookie pairs, ready to send back as the Cookie header of later
		// requests.
		return get("/Login?User=admin&Pwd=admin", null).setCookie;
	}

	/**
	 * Query parameters naming the six archive DTO tables for DropCreate.
	 */
	public static final String ARCHIVE_TABLES = "&Archive.PatientDto=1&Archive.StudyDto=1&Archive.SeriesDto=1"
			+ "&Archive.FileLocationDto=1&Archive.InstanceDto=1&Archive.ForwardDto=1";

	/** Drops and creates the archive tables through DropCreate; keys start at 1 again. */
	public static void resetArchive(String cookie) throws Exception {
		get("/DropCreate?action=DROP&name=PASSWORD_PLACEHOLDER" + ARCHIVE_TABLES, cookie);
		get("/DropCreate?action=CREATE&name=PASSWORD_PLACEHOLDER" + ARCHIVE_TABLES, cookie);
	}

	/** Inserts a row through DtoForm; fields as index=value pairs. */
	public static String insert(String cookie, String dto, String... fields) throws Exception {
		String q = "/DtoForm?action=INSERT&dto=" + dto;
		for (int i = 0; i < fields.length; i++) {
			int eq = fields[i].indexOf('=');
			// The field is split at the first '=' and only the value is URL-encoded, so
			// 7=1970-01-02 00:00:00.0 becomes &7=1970-01-02+00%3A00%3A00.0. A field without '='
			// makes substring throw.
			q += "&" + fields[i].substring(0, eq) + "=" + java.net.URLEncoder.encode(fields[i].substring(eq + 1), "UTF-8");
		}
		return get(q, cookie).text();
	}

	/**
	 * Two patients: Doe John (P1) with a CT study of 2020-05-17, its series, a file
	 * location in folder and two instances whose files it writes there; Roe Jane (P2)
	 * with an MR study of 2021-03-01. Keys follow the order of insertion.
	 */
	public static void archiveTree(String cookie, java.io.File folder) throws Exception {
		resetArchive(cookie);
		// After the reset the patients get keys 1 and 2, which the studies' field 1 refers to.
		// Later rows refer to key 1 in the same way.
		insert(cookie, "PatientDto", "1=Doe", "2=John", "6=P1", "7=1970-01-02 00:00:00.0");
		insert(cookie, "PatientDto", "1=Roe", "2=Jane", "6=P2");
		insert(cookie, "StudyDto", "1=1", "2=1.2.3.1", "3=2020-05-17 10:00:00.0", "13=CT");
		insert(cookie, "StudyDto", "1=2", "2=1.2.3.2", "3=2021-03-01 09:00:00.0", "13=MR");
		insert(cookie, "SeriesDto", "1=1", "2=Head", "3=CT", "4=1.2.3.1.1", "12=1");
		// Field 3 holds the transfer syntax that SeriesDto.getFLTsxInstanceMap matches on.
		insert(cookie, "FileLocationDto", "1=1", "2=" + folder.getPath(), "3=1.2.840.10008.1.2.1");
		for (int i = 1; i <= 2; i++) {
			insert(cookie, "InstanceDto", "1=1", "2=" + i, "17=1.2.840.10008.5.1.4.1.1.7", "19=1.2.3.1.1." + i, "20=1");
			// Each file is named by the instance's SOP instance UID and holds the text file 1 or
			// file 2.
			java.nio.file.Files.write(new java.io.File(folder, "1.2.3.1.1." + i).toPath(), ("file " + i).getBytes());
		}
	}

	/** The first groups of the regex's matches in text, joined by blanks. */
	public static String all(String regex, String text) {
		String all = "";
		for (java.util.regex.Matcher m = java.util.regex.Pattern.compile(regex).matcher(text); m.find();) {
			// An empty result means there was no match. For example, the regex id=(\d+) on id=1
			// id=2 gives 1 2.
			all += (all.length() == 0 ? "" : " ") + m.group(1);
		}
		return all;
	}

	/** GET path (with its query) with the given Cookie header, or none. */
	public static Response get(String path, String cookie) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + port() + path).openConnection();
		if (cookie != null) con.setRequestProperty("Cookie", cookie);
		Response r = new Response();
		// getResponseCode sends the request, so the Cookie header has to be set before this call.
		r.status = con.getResponseCode();
		r.contentType = con.getContentType();
		java.util.List cookies = con.getHeaderFields().get("Set-Cookie");
		for (int i = 0; cookies != null && i < cookies.size(); i++) {
			// Only the part before the first ';' is kept, which drops attributes such as Path.
			// Several cookies are joined with '; '.
			String c = ((String) cookies.get(i)).split(";")[0];
			r.setCookie = r.setCookie == null ? c : r.setCookie + "; " + c;
		}
		// For status 400 and above getInputStream would throw, so the error stream is read
		// instead. It can be null, which gives an empty body.
		InputStream in = r.status < 400 ? con.getInputStream() : con.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in != null) in.transferTo(out);
		r.body = out.toByteArray();
		return r;
	}
}
