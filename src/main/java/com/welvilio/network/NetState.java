package com.welvilio.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.welvilio.agent.android.comm.data.NetStateInfoBean;
import com.welvilio.info.NetworkUtils;

/**
 * The device's network (access type, network type, signal) when a session or record was seen.
 */
public class NetState {
    private final int accessType;
    private final String netType;
    private final int signal;

    public NetState(int accessType, String netType, int signal) {
        this.accessType = accessType;
        this.netType = netType;
        this.signal = signal;
    }

    /**
     * The active network now: its connectivity type (-1 for none), its type's name (the mobile
     * network's subtype, e.g. "LTE") and, on Wi-Fi, the signal's RSSI (dBm; else 0).
     */
    public static NetState read(Context context) {
        ConnectivityManager cm = context == null ? null
                : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return new NetState(-1, "none", 0);
        }
        int signal = 0;
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            signal = wifi == null || wifi.getConnectionInfo() == null ? 0 : wifi.getConnectionInfo().getRssi();
        }
        String subtype = info.getSubtypeName();
        return new NetState(info.getType(), subtype == null || subtype.isEmpty() ? info.getTypeName() : subtype, signal);
    }

    public int getAccessType() {
        return accessType;
    }

    public String getNetType() {
        return netType;
    }

    public int getSignal() {
        return signal;
    }

    /** As a report carries it. */
    public NetStateInfoBean getInfo() {
        NetStateInfoBean bean = new NetStateInfoBean();
        bean.mAccessMode = NetworkUtils.getAccessMode(accessType);
        bean.mNetType = netType;
        bean.mSignal = signal;
        return bean;
    }
}
