/*
 * Tests the Login servlet. Only a listed user and password pair gets the success message and a
 * cookie named UserData.COOKIE_NAME; a wrong or empty pair, or any XUA request, gets a message and
 * no cookie.
 */
package com.melvitro.report;

import static org.junit.Assert.assertTrue;

import com.melvitro.WebApp;

import org.junit.Test;

public class LoginTest {

	@Test
	public void aListedPairGetsTheLoginCookie() throws Exception {
		WebApp.Response r = WebApp.get("/Login?User=admin&Pwd=admin", null);
		assertTrue(r.text(), r.text().contains("<result mess=\"Success !!\">"));
		assertTrue(r.setCookie, r.setCookie.contains(UserData.COOKIE_NAME + "="));
	}

	@Test
	public void anotherPairOrXuaGetsItsMessageAndNoCookie() throws Exception {
		WebApp.Response r = WebApp.get("/Login?User=admin&Pwd=wrong", null);
		assertTrue(r.text(), r.text().contains("Please check your user name and password"));
		assertTrue(r.setCookie == null || !r.setCookie.contains(UserData.COOKIE_NAME));
		r = WebApp.get("/Login?User=&Pwd=", null);
		assertTrue(r.text(), r.text().contains("Please check your user name and password"));
		// XUA is refused even with the right pair.
		r = WebApp.get("/Login?User=admin&Pwd=admin&XUA=true", null);
		assertTrue(r.text(), r.text().contains("<result mess=\"XUA is not supported for this release\">"));
		assertTrue(r.setCookie == null || !r.setCookie.contains(UserData.COOKIE_NAME));
	}

	@Test
	public void servletsRefuseAForeignCookie() throws Exception {
		// A cookie with the right name but a value the server never issued counts as not logged
		// in.
		WebApp.Response r = WebApp.get("/Info?ln=x", UserData.COOKIE_NAME + "=madeup");
		assertTrue(r.text(), r.text().contains("<result mess=\"User is not logged in !\">"));
	}
}
