/*
 * Holds fixed release details, such as project, version, build number, timestamp and build host,
 * as private static fields set when the class loads, so every instance reports the same values
 * through plain getters. The main method hands this class to a JReleaseInfoViewer and calls
 * showText for a leading "-t" flag, otherwise showInfo.
 */
package normevia;

import com.spirit.releaseinfo.ReleaseInfo;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo 
{
    
    
    /**
     * Stored as milliseconds since the epoch; the getter returns this same Date object each time,
     * so it is shared by every caller.
     */
    private static Date buildDate=new Date(1469397182710l);
    public Date getBuildDate()
    {
        return buildDate;
    }
    
    private static String project="SpiritWebServlet";
    public String getProject()
    {
        return project;
    }
    
    private static String buildTimeStamp="20160724-2353";
    public String getBuildTimeStamp()
    {
        return buildTimeStamp;
    }
    
    private static String copyright="Example Corp";
    public String getCopyright()
    {
        return copyright;
    }
    
    private static String mail="office@examplecorp.example";
    public String getMail()
    {
        return mail;
    }
    
    private static String version="1.0.0";
    public String getVersion()
    {
        return version;
    }
    
    private static String company="Example Corp";
    public String getCompany()
    {
        return company;
    }
    
    private static String buildHost="jenkins 10.10.8.68";
    public String getBuildHost()
    {
        return buildHost;
    }
      
    private static String buildNumber="99";
    public String getBuildNumber()
    {
        return buildNumber;
    }
    
    private static String home="http://www.examplecorp.example";
    public String getHome()
    {
        return home;
    }
    
    
    public static void main(String[] args) throws Exception
    {
        // Length is checked first so args[0] is never read on empty input; the match is exact and
        // case-sensitive, so "-T" or "-t2" both lead to showInfo.
        if (args.length==0 || !args[0].equals("-t"))
        {
            JReleaseInfoViewer    view=new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showInfo();
        }
        else
        {
            JReleaseInfoViewer    view=new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showText();
        }
    }

}
