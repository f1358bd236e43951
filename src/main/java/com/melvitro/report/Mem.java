/*
 * Reports JVM memory figures as small XML documents, chosen by the action parameter. doGet
 * dispatches: INIT writes the maximum and current heap size, gc requests garbage collection and
 * writes no body, and anything else, including no action, writes the memory in use. Errors are
 * only printed, and the stream is still flushed and closed, so the client gets whatever was
 * written.
 */
package com.melvitro.report;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Mem extends HttpServlet {

	
	
	/**
	 * Constructor of the object.
	 */
	public Mem() {
		super();
	}

	/**
	 * Destruction of the servlet. <br>
	 */
	public void destroy() {
		super.destroy();
	}
	
	private void _init(OutputStream out) throws Exception {
		// Sizes are divided down to whole megabytes and truncated, e.g. 1,572,864 bytes gives 1.
		Runtime run = Runtime.getRuntime();
		// <root max="998" total="7"></root>
		int max = (int)(run.maxMemory()/1024/1024);
		int total 	= (int)(run.totalMemory()/1024/1024);
		
		String header ="<?xml version=\"1.0\"?>\n";
		out.write(header.getBytes());

		header = "<root max=\"" + max + "\" total=\"" + total + "\">\n";
		out.write(header.getBytes());

		header = "</root>\n";
		out.write(header.getBytes());
		
	}

	private void _get(OutputStream out) throws Exception {
		Runtime run = Runtime.getRuntime();
		// <root mem_a="7" ></root>
		long used = run.totalMemory() - run.freeMemory();
		// Memory in use is the current heap size minus its free part, truncated to whole
		// megabytes.
		int u 	= (int)(used/1024/1024);
		
		String header ="<?xml version=\"1.0\"?>\n";
		out.write(header.getBytes());

		header = "<root mem_a=\"" + u + "\" >\n";
		out.write(header.getBytes());

		header = "</root>\n";
		out.write(header.getBytes());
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
		
		Map map = request.getParameterMap();
		String action = _getMapValue("action", map);
		OutputStream out = response.getOutputStream();
		response.setContentType("text/xml");
		
		try {
			if ("INIT".equalsIgnoreCase(action)) {
				_init(out);
			} else if ("gc".equalsIgnoreCase(action)) {
				// System.gc only asks the JVM to collect, so it is repeated three times; the
				// response body stays empty.
				System.gc();
				System.gc();
				System.gc();
			} else {
				_get(out);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		out.flush();
		out.close();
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
