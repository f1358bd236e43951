/*
 * Wraps a servlet request so that getMethod always returns DELETE, while every other call goes to
 * the wrapped request.
 */
package com.melvitro.report;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class HttpRequestWrapper extends HttpServletRequestWrapper {
  public HttpRequestWrapper(HttpServletRequest servletRequest) {
    super(servletRequest);
  }

  public String getMethod()
  {
  	return "DELETE";
  }

}
