/*
 * Serves store-container information to a web client over GET and POST, with doPost handing every
 * request to doGet. A request with type "initStoreContainer" gets an XML list of the container
 * keys configured under SpaceKeeper/SpaceKeeperContainers. A request with type
 * "loadStoreContainer" looks up the high and low water values for containerKey in that node and
 * the container path under General/StoreContainers, then streams a JPEG built by SpaceKeeperImg at
 * the requested w and h. Any other type writes nothing, and any exception becomes an HTTP 500
 * carrying the exception text.
 */
package com.melvitro.DiskInfo;

import com.spirit.configuration.Configuration;
import com.spirit.configuration.dataobjects.ConfigEntry;
import com.spirit.configuration.manager.ConfigurationManager;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import spacekeeper.SpaceKeeperImg;

public class StoreContainer extends HttpServlet {
    public void init() throws ServletException {
    }

    public void destroy() {
        super.destroy();
    }

    public void doGet(HttpServletRequest req, HttpServletResponse response) throws ServletException, IOException   {
        // Parameter map values are String arrays, so every lookup goes through _getMapValue, which
        // yields null for a missing or repeated parameter.
        Map map = req.getParameterMap();
        System.out.println(map);
        String type = _getMapValue("type",        map);
        String containerKey = _getMapValue("containerKey",map);

        
        String wS = _getMapValue("w",map);
        String hS = _getMapValue("h",map);

        System.out.println("type >" + type );

        System.out.println("containerKey >" + containerKey );
        System.out.println("wS >" + wS );
        System.out.println("hS >" + hS );


        try {

        // The literal is the receiver, so a null type matches neither branch and the response
        // stays empty instead of throwing.
        if ("initStoreContainer".equalsIgnoreCase(type)) {
            response.setContentType("text/xml");

            OutputStream os = response.getOutputStream();
            writeStoreContainers(os);
            os.flush();
            os.close();

        } else if ("loadStoreContainer".equalsIgnoreCase(type)) {



            System.out.println("containerKey >" + containerKey );
            ConfigurationManager cfgMgr = new ConfigurationManager();
            // The configuration is fetched again on every request, so edits to it show up without
            // a restart.
            Configuration conf = cfgMgr.getAdditionalDeviceConfigurationFor("SpiritDcmServices", null);
            ConfigEntry[] cfgE = conf.getConfigNode(new String[] { "SpaceKeeper","SpaceKeeperContainers" }).getConfigEntries();

            // Both stay empty when no SpaceKeeper entry matches containerKey, so
            // Float.parseFloat("") below throws and the request ends in the 500 branch.
            String High ="";
            String Low ="";

            String containerPath = "";

            for (int i = 0; i < cfgE.length; i++) {
                // The per-entry try means an entry lacking UsedStoreContainer is logged and
                // skipped rather than ending the scan.
                try {
                    String KEY = cfgE[i].getStringValue("UsedStoreContainer");

                    // There is no break, so when several entries share the key, the last one's
                    // water values win.
                    if ( containerKey.equalsIgnoreCase(KEY) ) {
                        High = cfgE[i].getStringValue("HighWater");
                        Low = cfgE[i].getStringValue("LowWater");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


            ConfigEntry[] cfgE2 = conf.getConfigNode(new String[] { "General","StoreContainers" }).getConfigEntries();
            // Unlike the loop above, this one has no per-entry try, so one bad entry aborts the
            // whole request with a 500.
            for (int i = 0; i < cfgE2.length; i++) {
                  String KEY = cfgE2[i].getStringValue("SeriesContainerName");

                  if (containerKey.equalsIgnoreCase(KEY)) {
                      containerPath = cfgE2[i].getStringValue("SeriesContainer");
                  }
            }


            SpaceKeeperImg s = new SpaceKeeperImg();

            response.setContentType("image/jpeg");

            OutputStream os = response.getOutputStream();


            // The water values are scaled by 1024, e.g. LowWater "2.5" becomes 2560.0f. A missing
            // or repeated w or h parameter makes Integer.parseInt throw, which also ends in the
            // 500 branch.
            byte[] bb = s.getSpaceKeeperImg(containerPath,containerKey, 
                                            (Float.parseFloat(Low) * 1024), 
                                            (Float.parseFloat(High) * 1024), 
                                            Integer.parseInt(wS),
                                            Integer.parseInt(hS),
                                            -1.0f).getImg();

            os.write(bb);

            os.flush();
            os.close();
        }
       }
       catch (Exception e) {
           e.printStackTrace();
           // The exception's toString is sent as the status message along with code 500.
           response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.toString());
       }

        
    }

    /**
     * Writes the XML prolog, one item per SpaceKeeper container with the key as both text and
     * value, and the closing tag. Strings are encoded with the platform default charset. An entry
     * whose key cannot be read is logged and left out, so the list still closes properly.
     */
    public void writeStoreContainers(OutputStream os) throws Exception
    {

        String str = "<?xml version=\"1.0\" ?>\n";
        os.write(str.getBytes());

        str = "<StoreContainer id=\"StoreContainer\">\n";
        os.write(str.getBytes());


        ConfigurationManager cfgMgr = new ConfigurationManager();
        Configuration conf = cfgMgr.getAdditionalDeviceConfigurationFor("SpiritDcmServices", null);
        ConfigEntry[] cfgE = conf.getConfigNode(new String[] { "SpaceKeeper","SpaceKeeperContainers" }).getConfigEntries();


        for (int i = 0; i < cfgE.length; i++) {
            
            try {
                String KEY = cfgE[i].getStringValue("UsedStoreContainer");
                
                str = "<item text=\"" + KEY + "\" value=\"" + KEY + "\"></item>\n";
                os.write(str.getBytes());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        str = "</StoreContainer>\n";
        os.write(str.getBytes());

    }


    /**
     * Returns the sole value of a single-valued parameter and null when it is absent or sent more
     * than once.
     */
    private String _getMapValue(String name, Map map) {
        String[] arr = (String[]) map.get(name);
        if (arr != null && arr.length == 1) {
            return arr[0];
        } else
            return null;
    }
    
    
    /**
     * POST is handled exactly like GET, so form posts and query strings reach the same dispatch.
     */
    public void doPost(HttpServletRequest req, HttpServletResponse response) throws ServletException, IOException {
        doGet(req, response);    
    }
}
