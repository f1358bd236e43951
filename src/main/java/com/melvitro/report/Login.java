/*
 * Logs a user in from request parameters and, on success, gives back a session cookie from
 * UserData. The static block registers the DTO creator factories once, when the class loads and
 * before any request. doGet passes the user, password and a device description to
 * SpiritLoginClient. Every outcome, success included, is reported to the client as an XML message
 * through UserData, and doPost does the same as doGet.
 */
package com.melvitro.report;

import com.spirit.authentication.SpiritLoginClient;
import com.melvitro.dto.base.DtoGroupUtil;
import com.melvitro.dto.creator.DtoCreatorFacArchive;
import com.melvitro.dto.creator.DtoCreatorFacIDP;
import com.melvitro.dto.creator.DtoCreatorFacLOG;
import com.melvitro.dto.creator.DtoCreatorFacPIX;
import com.melvitro.dto.creator.DtoCreatorFacXDS;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Map;

import javax.security.auth.login.LoginException;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class Login extends HttpServlet {

	static {
		// Factories are registered in order; an exception is printed and stops the later ones, but
		// not class loading.
		try {
			  // IDP
			  DtoGroupUtil.init(new DtoCreatorFacIDP());
			  // LOG
			  DtoGroupUtil.init(new DtoCreatorFacLOG());
			  // XDS
			  DtoGroupUtil.init(new DtoCreatorFacXDS());
			  // PIX
			  DtoGroupUtil.init(new DtoCreatorFacPIX());
			  // Archive
			  DtoGroupUtil.init(new DtoCreatorFacArchive());

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	/**
	 * Constructor of the object.
	 */
	public Login() {
		super();
	}

	/**
	 * Destruction of the servlet. <br>
	 */
	public void destroy() {
		super.destroy();
	}

	/**
	 * The doGet method of the servlet. <br>
	 *
	 * This method is called when a form has its tag value method equals to get.
	 * 
	 * @param request the request send by the client to the server
	 * @param response the response send by the server to the client
	 * @throws ServletException if an error occurred
	 * @throws IOException if an error occurred
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		System.out.println("*********************************************************");
		System.out.println("doGet");
		System.out.println("request " + request);
		System.out.println("response " + response);
		Map map = request.getParameterMap();
		String user = _getMapValue("User", map);
		String pwd  = _getMapValue("Pwd", map);
		String isXUA= _getMapValue("XUA", map);
		response.setContentType("text/xml");
		System.out.println("XUA:" + isXUA + ":");
		try {
			HttpSession session = request.getSession(true);
			String hostname = null;
			try {
				// Reverse lookup of the remote address; if it fails, the bare address is used as
				// the name.
				hostname = InetAddress.getByName(request.getRemoteAddr()).getHostName();
			} catch (Exception ex) {
				hostname = request.getRemoteAddr();
			}
			String device = "Spirit Web Interface on " + hostname + "/" + request.getRemoteAddr();
			SpiritLoginClient.getInstance().login(user, pwd, device);
			// The XUA check comes after login, so XUA=true gets an error message and no cookie
			// even with valid credentials.
			if ("true".equalsIgnoreCase(isXUA)) {
				throw new IllegalStateException("XUA is not supported for this release");
			} else {
				// Setting an attribute to null removes it under the servlet API, so no earlier
				// assertion stays in the session.
				session.setAttribute("Assertion", null);
			}
		} catch (LoginException e) {
			// Login failures send a fixed message rather than the exception text.
			e.printStackTrace();
			UserData.getInstance().sendXmlMessage(response.getOutputStream(),
				new Exception("An error occurred during login. Please check your user name and password and try again.") 
				);
			return;
		} catch (Exception ex) {
			UserData.getInstance().sendXmlMessage(response.getOutputStream(), ex);
			return;
		}

		// Reached only after a successful login without XUA. The cookie is added before the body
		// is written so that it still goes out in the headers.
		Cookie myCookie = UserData.getInstance().createCookie();
		response.addCookie(myCookie);
		UserData.getInstance().sendXmlMessage(response.getOutputStream(), 
				new Exception("Success !!") );
		
	}

	/**
	 * Returns the value only when the parameter was sent exactly once; absent or repeated
	 * parameters give null.
	 */
	private String _getMapValue(String key, Map map) {
		String [] values = (String[]) map.get(key);
		if (values != null && values.length == 1) {
			return values[0];
		}
		return null;
	}

	/**
	 * The doPost method of the servlet. <br>
	 *
	 * This method is called when a form has its tag value method equals to post.
	 * 
	 * @param request the request send by the client to the server
	 * @param response the response send by the server to the client
	 * @throws ServletException if an error occurred
	 * @throws IOException if an error occurred
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		System.out.println("doPost");
		doGet(request, response);

	}

	/**
	 * Initialization of the servlet. <br>
	 *
	 * @throws ServletException if an error occure
	 */
	public void init() throws ServletException {
	}

}
