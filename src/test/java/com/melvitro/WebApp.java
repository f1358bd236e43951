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
		if (server == null) {
			server = new Server(0);
			WebAppContext ctx = new WebAppContext("src/main/webapp", "/");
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

	/** GET path (with its query) with the given Cookie header, or none. */
	public static Response get(String path, String cookie) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + port() + path).openConnection();
		if (cookie != null) con.setRequestProperty("Cookie", cookie);
		Response r = new Response();
		r.status = con.getResponseCode();
		r.contentType = con.getContentType();
		r.setCookie = con.getHeaderField("Set-Cookie");
		InputStream in = r.status < 400 ? con.getInputStream() : con.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in != null) in.transferTo(out);
		r.body = out.toByteArray();
		return r;
	}
}
