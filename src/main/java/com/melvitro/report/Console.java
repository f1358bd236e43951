/*
 * Streams log4j output live to a browser over an HTTP response that stays open. A "start" request
 * attaches a WriterAppender on the response stream to the root logger, then holds the request
 * thread in a polling loop. The session's LogApp is stored in the session under the session id as
 * the attribute name, so later "stop" and "online" requests in the same session reach the same
 * object while the start request is still blocked. On LogApp, doit and isStopped form the
 * handshake: clearing doit ends the loop, which then sets isStopped so that _doStop can detach the
 * appender and drop the session attribute.
 */
package com.melvitro.report;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;

public class Console extends HttpServlet  {
	
	private boolean doit = false;
	
	public static final Hashtable outH = new Hashtable();

	public void destroy() {
		super.destroy();
		doit = false;
		System.out.println( "END DESTROY " + this.hashCode() );
	}

	
	/**
	 * Returns null both when the parameter is absent and when it was sent more than once, so
	 * "action=start&action=stop" matches no branch in doGet.
	 */
	private String _getMapValue(String key, Map map) {
		String[] values = (String[])map.get(key);
		if (values == null || values.length != 1) return null;
		return values[0];
	}

	/**
	 * Clears doit, then polls every two seconds until the loop in _doStart reports isStopped, and
	 * only then removes the appender and the session entry, so the appender is taken off only
	 * after the loop has left.
	 */
	private void _doStop(LogApp ap, HttpSession session) throws Exception {
		if( ap == null ) return;
		ap.doit = false;
		// wait until the logging loop in _doStart has ended
		while( !ap.isStopped ) {
			try { Thread.sleep( 2000 ); }
			catch( Exception ex ) { ex.printStackTrace(); }
		}
		
		ap.removeLogger();
		session.removeAttribute( session.getId() );
	}

	private void _doOnlineCheck( LogApp ap, HttpSession session ) 
	throws Exception {
		if( ap == null ) return;
		ap.setStartDate();
	}

	private void _doStart( HttpServletResponse response, LogApp ap, HttpSession session ) 
	throws Exception {
		// An existing LogApp is stopped and then reused with a fresh writer and appender;
		// otherwise a new one is created.
		if( ap != null ) {
			_doStop( ap, session );
		}
		else {
			ap = new LogApp();
		}
		
		response.setContentType("text/plain");
		ServletOutputStream out = response.getOutputStream();
		// The PrintWriter flushes on each println, and the appender named by the session id is
		// added to the root logger, so events from every logger reach this response.
		ap.pwriter = new PrintWriter( out, true );
		ap.appender = new WriterAppender( new PatternLayout(), ap.pwriter );
		ap.appender.setName( session.getId() );
		Logger.getRootLogger().addAppender( ap.appender );
		// Stored under the session id so that a later stop or online request in this session finds
		// this LogApp.
		session.setAttribute( session.getId(), ap );
		// reset here and not in _doStop, so that a start waiting there sees the old loop stopped
		ap.isStopped = false;
		ap.doit = true;
		ap.pwriter.println( "    ******************************" );
		ap.pwriter.println( "    *                            *" );
		ap.pwriter.println( "    *                            *" );
		ap.pwriter.println( "    *                            *" );
		ap.pwriter.println( "    *  Start online Logging !!   *" );
		ap.pwriter.println( "    *                            *" );
		ap.pwriter.println( "    *                            *" );
		ap.pwriter.println( "    *                            *" );
		ap.pwriter.println( "    ******************************" );
		ap.pwriter.flush();
		ap.pwriter.flush();
		ap.pwriter.flush();
		
		// Keeps the response open: each pass sleeps two seconds and then calls checkDoit, and the
		// loop ends once doit is false.
		while( ap.doit ) {
			try { Thread.sleep( 2000 ); }
			catch( Exception ex ) { ex.printStackTrace(); }
			ap.checkDoit();
		}
		// Set before calling _doStop, so its wait loop returns at once instead of blocking on
		// itself.
		ap.isStopped = true;
		this._doStop( ap, session );
	}

	public void init() throws ServletException {
		
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException , IOException {
		String id = "";
		// The cookie check must pass before any action runs; on failure an HTML message is written
		// and the request ends.
		try { id = UserData.getInstance().check( request.getCookies() ); }
		catch( Exception ex ) {
			response.setContentType("text/html");
			UserData.getInstance().sendHtmlMessage( response.getOutputStream(), ex );
			return;
		}
		Map map = request.getParameterMap();
		String action = this._getMapValue( "action", map );
		// On the first start in a new session the attribute is null, and _doStart creates the
		// LogApp.
		HttpSession session = request.getSession( true );
		Object attrib = session.getAttribute( session.getId() );
		try {
			if( "start".equalsIgnoreCase( action ) ) {
				_doStart( response, (LogApp)attrib, session );
			}
			else if( "stop".equalsIgnoreCase( action ) && attrib != null ) {
				((LogApp)attrib).doit = false;
			}
			else if( "online".equalsIgnoreCase( action ) ) {
				_doOnlineCheck( (LogApp)attrib, session );
			}
		}
		catch( Exception e ) {
			e.printStackTrace();
		}
		
	}
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doGet( request, response );
	}
}
