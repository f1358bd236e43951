/*
 * Holds one session's log writer and appender, plus a flag telling whether logging should go on.
 * The flag turns false once 60 seconds pass after construction or setStartDate, or when the object
 * is unbound from its session. Nothing here sets it back to true.
 */
package com.melvitro.report;

import java.io.PrintWriter;
import java.util.Date;

import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.apache.log4j.Logger;
import org.apache.log4j.WriterAppender;

public class LogApp implements HttpSessionBindingListener {



	
	public PrintWriter       pwriter = null;
	public WriterAppender    appender = null;
	public String            id = null;
	public boolean           doit = true;
	public boolean           isStopped = false;
	private Date             lastTime = new Date();
	private static int       ExpiredTime = 60 * 1000; // 60 sek. in msec
	public void setStartDate() {
		lastTime = new Date();
	}
	public boolean checkDoit() {
		Date act = new Date();
		// E.g. started at time t, any check at t + 60000 ms or later returns false.
		if ( (lastTime.getTime() + ExpiredTime) <= act.getTime()) {
			doit = false;
		}
		return doit;
	}

	public void valueBound(HttpSessionBindingEvent arg0) {
		System.out.println("\n\n\n ************** valueBound:" + arg0 + " \n\n\n  ** ");
	}

	public void valueUnbound(HttpSessionBindingEvent arg0) {
		System.out.println("\n\n\n ************** valueUnbound:" + arg0 + " \n\n\n  ** ");
		doit = false;
	}
	
	/**
	 * Fields are nulled so that a second call does nothing.
	 */
	public void removeLogger() {
		if (appender != null) {
			appender.close();
			Logger.getRootLogger().removeAppender(appender);
		}
		if (pwriter != null) {
			pwriter.close();
		}
		appender = null;
		pwriter = null;
	}
}
