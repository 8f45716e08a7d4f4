package com.zendalia.ssp.base.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import org.json.JSONException;
import org.json.JSONStringer;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

/**
 * 网络状态工具. Network type: -1 none, 1 wifi, 2 mobile; a request setting allows every type up
 * to its value.
 */
public class NetworkUtils {

    private static NetworkInfo activeInfo(Context context) {
        if (context == null) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeInfo(context);
        return info != null && info.isConnected();
    }

    public static boolean isNetworkAvailable() {
        return isNetworkAvailable(SdkUtils.getAppContext());
    }

    public static boolean isNetworkConnected(Context context) {
        return isNetworkAvailable(context);
    }

    public static int getNetworkType() {
        NetworkInfo info = activeInfo(SdkUtils.getAppContext());
        if (info == null || !info.isConnected()) {
            return -1;
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
    }

    public static int getNetType() {
        return getNetworkType();
    }

    public static int getConnectType() {
        return getNetworkType();
    }

    public static String getNetworkTypeName() {
        NetworkInfo info = activeInfo(SdkUtils.getAppContext());
        return info == null ? "none" : info.getTypeName();
    }

    public static boolean isRequestAllowed(int setting) {
        int type = getNetworkType();
        return type != -1 && type <= setting;
    }

    public static boolean isRequestAllowed(int setting, Context context) {
        return isNetworkAvailable(context) && isRequestAllowed(setting);
    }

    private static WifiInfo wifiInfo() {
        Context context = SdkUtils.getAppContext();
        if (context == null) {
            return null;
        }
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wm == null ? null : wm.getConnectionInfo();
    }

    private static TelephonyManager telephony() {
        Context context = SdkUtils.getAppContext();
        return context == null ? null : (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public static String getWifiMacAddress() {
        WifiInfo info = wifiInfo();
        return info == null ? "" : String.valueOf(info.getMacAddress());
    }

    public static String getSsid() {
        WifiInfo info = wifiInfo();
        return info == null ? "" : String.valueOf(info.getSSID());
    }

    public static String getNetworkId() {
        WifiInfo info = wifiInfo();
        return info == null ? "" : String.valueOf(info.getNetworkId());
    }

    public static int getRssi() {
        WifiInfo info = wifiInfo();
        return info == null ? 0 : info.getRssi();
    }

    public static int getLksd() {
        return getLastKnownSignal();
    }

    public static int getLastKnownSignal() {
        return getRssi();
    }

    public static int isRoaming() {
        return getRoaming();
    }

    public static int getRoaming() {
        TelephonyManager tm = telephony();
        return tm != null && tm.isNetworkRoaming() ? 1 : 0;
    }

    @SuppressLint("MissingPermission")
    public static String getImei(int simCardId) {
        TelephonyManager tm = telephony();
        try {
            return tm == null ? "" : String.valueOf(tm.getDeviceId());
        } catch (SecurityException e) {
            return "";
        }
    }

    @SuppressLint("MissingPermission")
    public static String getSerialNumber() {
        try {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? Build.getSerial() : Build.SERIAL;
        } catch (SecurityException e) {
            return Build.UNKNOWN;
        }
    }

    public static String getIpAddress(boolean isIPv4) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : interfaces) {
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (address.isLoopbackAddress()) {
                        continue;
                    }
                    if (isIPv4 ? address instanceof Inet4Address : address instanceof Inet6Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            Logger.warn("getIpAddress: " + e);
        }
        return "";
    }

    /**
     * 追加基站信息 (当前小区) 到已打开的 key 之后.
     */
    public static void appendStbif(JSONStringer jsonStringer) throws JSONException {
        jsonStringer.array();
        getNeighboringCellInfo(jsonStringer);
        jsonStringer.endArray();
    }

    public static JSONStringer getNeighboringCellInfo(JSONStringer jss) {
        TelephonyManager tm = telephony();
        try {
            if (tm != null && tm.getNetworkOperator() != null && tm.getNetworkOperator().length() > 0) {
                jss.object().key("operator").value(tm.getNetworkOperator()).endObject();
            }
        } catch (Exception e) {
            Logger.warn("getNeighboringCellInfo: " + e);
        }
        return jss;
    }
}
