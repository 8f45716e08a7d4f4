/*
 * Reports whether a Wi-Fi or mobile data connection is up or coming up, which the statistic
 * uploads check before sending. The constructor fetches the Wi-Fi and connectivity services once
 * and snapshots the current Wi-Fi info, which is used only for logging.
 */
package com.melsatra.insta360.sdk.statistic;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.melsatra.insta360.arutils.utils.Logger;

class WifiStatus {
    private WifiManager wifiManager = null;
    private WifiInfo wifiInfo = null;
    private ConnectivityManager connectivityManager = null;

    public WifiStatus(Context context) {
        init(context);
    }

    private void init(Context context) {
        if (wifiManager == null) {
            Context appContext = context;
            // When given an Activity, the services are fetched through the application context
            // instead.
            if (context instanceof Activity)
                appContext = context.getApplicationContext();

            wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
            wifiInfo = wifiManager.getConnectionInfo();
            connectivityManager = (ConnectivityManager) appContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
        }
    }

    /**
     * After release, isNetworkAvailable must not be called, since it dereferences
     * connectivityManager.
     */
    public void release() {
        wifiManager = null;
        connectivityManager = null;
        wifiManager = null;
    }

    public boolean isNetworkAvailable() {
        NetworkInfo info = connectivityManager
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo gprs = connectivityManager
                .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // Either transport counts, connected or still connecting, and a network type the device
        // lacks counts as unavailable.
        boolean wifiAvailable = info != null ? info.isConnectedOrConnecting() : false;
        boolean gprsAvailable = gprs != null ? gprs.isConnectedOrConnecting() : false;
        if (!wifiAvailable && !gprsAvailable) {
            Logger.debug("Test", "Wifi is Disenable");
            return false;
        } else {
            Logger.debug("Test", "Wifi is Enable");
            Logger.debug("Test",
                    "ip: " + wifiInfo.getIpAddress() + "NetwordId: "
                            + wifiInfo.getNetworkId());
            return true;
        }

    }
}
