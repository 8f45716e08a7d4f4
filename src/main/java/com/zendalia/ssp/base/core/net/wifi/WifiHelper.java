package com.zendalia.ssp.base.core.net.wifi;

import com.zendalia.ssp.base.utils.Logger;
import com.zendalia.ssp.base.utils.NetworkUtils;

/**
 * wifi 信息: init reads the current wifi values once so that later requests carry them.
 */
public class WifiHelper {
    private static final WifiHelper INSTANCE = new WifiHelper();

    private String ssid = "";
    private String mac = "";

    public static WifiHelper getInstance() {
        return INSTANCE;
    }

    public void init() {
        ssid = NetworkUtils.getSsid();
        mac = NetworkUtils.getWifiMacAddress();
        Logger.debug("wifi ssid:" + ssid + ",mac:" + mac);
    }
}
