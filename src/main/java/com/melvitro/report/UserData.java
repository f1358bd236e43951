/*
 * A single shared instance hands out random login cookie values and records each one with its
 * creation time. Later it accepts a request only if the request carries one of those values. The
 * send methods write an exception's message, escaped, as a small XML or HTML reply.
 */
package com.melvitro.report;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Hashtable;

import javax.servlet.http.Cookie;

/**
 * Keeps the login cookies handed out by Login and checks them for the
 * other servlets.
 */
public class UserData {

	public static final String COOKIE_NAME = "SpiritLogin";

	private static final UserData instance = new UserData();

	/**
	 * Hashtable is synchronized, so servlet threads sharing the one instance can add and look up
	 * logins at the same time.
	 */
	private final Hashtable logins = new Hashtable();
	private final SecureRandom random = new SecureRandom();

	public static UserData getInstance() {
		return instance;
	}

	/**
	 * Creates a login cookie with a fresh random value and remembers it.
	 */
	public Cookie createCookie() {
		// 130 random bits written in base 32 give a value of at most 26 characters.
		String value = new BigInteger(130, random).toString(32);
		logins.put(value, new Date());
		return new Cookie(COOKIE_NAME, value);
	}

	/**
	 * Returns the value of the remembered login cookie among the given ones.
	 * @exception Exception if none of the cookies is a login.
	 */
	public String check(Cookie[] cookies) throws Exception {
		// A null cookie array, or no cookie with both the right name and a recorded value, falls
		// through to the exception.
		if (cookies != null) {
			for (int i = 0; i < cookies.length; i++) {
				if (COOKIE_NAME.equals(cookies[i].getName()) && logins.containsKey(cookies[i].getValue())) {
					return cookies[i].getValue();
				}
			}
		}
		throw new Exception("User is not logged in !");
	}

	public void sendXmlMessage(OutputStream out, Exception ex) throws IOException {
		String header = "<?xml version=\"1.0\"?>\n";
		out.write(header.getBytes());
		// Only the declaration line ends in a newline. getBytes uses the platform's default
		// charset.
		header = "<result mess=\"" + _escape(ex.getMessage()) + "\">\n</result>";
		out.write(header.getBytes());
		out.flush();
	}

	public void sendHtmlMessage(OutputStream out, Exception ex) throws IOException {
		String page = "<html><body><p>" + _escape(ex.getMessage()) + "</p></body></html>\n";
		out.write(page.getBytes());
		out.flush();
	}

	// escape the message for use inside an XML attribute, as the servlets' _sendMessage does
	private String _escape(String mess) {
		// A null message returns null, which the callers' string concatenation writes out as the
		// text null.
		if (mess == null) return null;
		// The ampersand is replaced first so the entities added afterwards are not escaped again.
		// For example, a<b "c" becomes a&lt;b &quot;c&quot;.
		return mess.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
	}
}
