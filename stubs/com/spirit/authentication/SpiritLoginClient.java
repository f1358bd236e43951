/*
 * Stand-in for the Spirit sign-in service client: it is not the real service.
 * It accepts the user/password pairs listed in a properties file (user=password):
 * the file named by the system property "spirit.users", else the
 * spirit-users.properties on the classpath (stubs/spirit-users.properties).
 */
package com.spirit.authentication;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import javax.security.auth.login.LoginException;

public class SpiritLoginClient {

	private static final SpiritLoginClient instance = new SpiritLoginClient();

	public static SpiritLoginClient getInstance() {
		return instance;
	}

	public void login(String user, String pwd, String device) throws LoginException {
		Properties users = new Properties();
		try {
			String file = System.getProperty("spirit.users");
			InputStream in = file != null ? new FileInputStream(file)
					: getClass().getClassLoader().getResourceAsStream("spirit-users.properties");
			try {
				users.load(in);
			} finally {
				in.close();
			}
		} catch (Exception ex) {
			throw new LoginException("users file not readable: " + ex);
		}
		if (user == null || user.length() == 0 || pwd == null || !pwd.equals(users.getProperty(user))) {
			throw new LoginException("login refused for " + user + " on " + device);
		}
	}
}
