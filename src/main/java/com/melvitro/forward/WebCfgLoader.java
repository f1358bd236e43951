/*
 * Reads the forward group names from the Forward/StoreForwardGroups node of the SpiritDcmServices
 * configuration. The first call loads the configuration into a static field, and every later call
 * reloads it, so callers always see current names. getStoreForwardGroups is synchronized because
 * getValues replaces that shared field.
 */
package com.melvitro.forward;

import com.spirit.configuration.Configuration;
import com.spirit.configuration.dataobjects.ConfigEntry;
import com.spirit.configuration.manager.ConfigurationManager;

public class WebCfgLoader {
    
    private static Configuration addDeviceCfg = null;
    
    public static synchronized String[] getStoreForwardGroups() throws Exception  {
        return getValues("Forward", "StoreForwardGroups","forwardGroupName" );
    }

    private static String[] getValues(String key1, String key2, String key3) throws Exception {

        ConfigurationManager cfgMgr = new ConfigurationManager();
        if (addDeviceCfg == null) {
            addDeviceCfg = cfgMgr
                    .getAdditionalDeviceConfigurationFor("SpiritDcmServices",
                            null);
        }
        else {
            addDeviceCfg = cfgMgr
                    .reloadAdditionalDeviceConfigurationFor(
                            "SpiritDcmServices", null);
        }

        ConfigEntry[] cfgE = addDeviceCfg.getConfigNode(new String[] { key1,
                key2 }).getConfigEntries();

        String[] forwGr = new String[cfgE.length];
        
        for (int i = 0; i < cfgE.length; i++) {
            try {
                // An entry whose name cannot be read is logged and leaves a null in its slot, so
                // the array length always equals the entry count.
                forwGr[i] = cfgE[i].getStringValue(key3);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        return forwGr;
    }
    

}
