/*
 * Abstract source of release properties. JReleaseInfoViewer creates a subclass by reflection and
 * reads every getter to show the values, so each subclass needs a no-argument constructor.
 */
package com.spirit.releaseinfo;

import java.util.Date;

/**
 * The release data of an application; a subclass per application gives the values.
 */
public abstract class ReleaseInfo {

	public abstract String getProject();

	public abstract String getVersion();

	public abstract String getBuildNumber();

	public abstract Date getBuildDate();

	public abstract String getBuildTimeStamp();

	public abstract String getBuildHost();

	public abstract String getCompany();

	public abstract String getCopyright();

	public abstract String getMail();

	public abstract String getHome();
}
