/*
 * Checks the Console servlet's live log stream. Without a login it answers with an HTML message;
 * with a cookie, start keeps the response open and streams log lines until stop or a second start
 * ends it.
 */
package com.melvitro.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melvitro.WebApp;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;

public class ConsoleTest {

	@Test
	public void withoutLoginGivesTheHtmlMessage() throws Exception {
		WebApp.Response r = WebApp.get("/Console?action=start", null);
		assertEquals("<html><body><p>User is not logged in !</p></body></html>\n", r.text());
	}

	/**
	 * Reads past everything up to the start banner; if the stream ends first, readLine returns
	 * null, the contains call throws and the test fails.
	 */
	private BufferedReader start(String cookie) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + WebApp.port() + "/Console?action=start").openConnection();
		con.setRequestProperty("Cookie", cookie);
		BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
		while (!in.readLine().contains("Start online Logging !!")) {
		}
		return in;
	}

	@Test(timeout = 30000)
	public void streamsTheBannerAndLogLinesUntilStopped() throws Exception {
		// the login cookie holds the session too
		String cookie = WebApp.login();
		BufferedReader in = start(cookie);
		String line;
		// A logged-in query produces an SQL log line, and the last-name search shows up there as a
		// bound parameter.
		WebApp.get("/Info?ln=Nobody", cookie);
		while (!(line = in.readLine()).contains("SQL: SELECT")) {
		}
		assertTrue(line, line.contains("LAST_NAME = ?"));
		WebApp.get("/Console?action=stop", cookie);
		// Draining to end of stream shows that stop closed the response; the timeout catches a
		// stream that never ends.
		while (in.readLine() != null) {
		}
		in.close();
	}

	@Test(timeout = 30000)
	public void aSecondStartEndsTheFirstAndStreams() throws Exception {
		String cookie = WebApp.login();
		BufferedReader first = start(cookie);
		BufferedReader second = start(cookie);
		// The first stream reaches its end without any stop, because the second start closed it.
		while (first.readLine() != null) {
		}
		WebApp.get("/Console?action=stop", cookie);
		while (second.readLine() != null) {
		}
	}
}
