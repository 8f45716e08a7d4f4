package com.zendalia.ssp.base.utils;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.DisplayMetrics;
import android.webkit.WebSettings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

/**
 * 设备与系统信息.
 */
public class BuildInfo {

    private static Context context() {
        return SdkUtils.getAppContext();
    }

    private static TelephonyManager telephony() {
        Context context = context();
        return context == null ? null : (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private static DisplayMetrics metrics() {
        Context context = context();
        return context == null ? new DisplayMetrics() : context.getResources().getDisplayMetrics();
    }

    /**
     * 初始化: 保存 WebView 的 UserAgent 供请求使用.
     */
    public static void init() {
        initUserAgent();
    }

    public static void initUserAgent() {
        Context context = context();
        if (context == null) {
            return;
        }
        String ua;
        try {
            ua = WebSettings.getDefaultUserAgent(context);
        } catch (Exception e) {
            ua = System.getProperty("http.agent");
        }
        if (ua != null) {
            SdkUtils.getAdInfoPrefs().edit().putString("UA_KEY", ua).apply();
        }
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static int getApiLevel() {
        return Build.VERSION.SDK_INT;
    }

    public static int getSdkInt() {
        return Build.VERSION.SDK_INT;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getOsId() {
        return Build.ID;
    }

    public static String getRom() {
        return Build.DISPLAY;
    }

    public static String getKernelVersion() {
        return String.valueOf(System.getProperty("os.version"));
    }

    public static String getCountryCode() {
        return Locale.getDefault().getCountry();
    }

    /**
     * 屏幕分辨率 "宽*高".
     */
    public static String getResolution() {
        DisplayMetrics dm = metrics();
        return dm.widthPixels + "*" + dm.heightPixels;
    }

    /**
     * 屏幕尺寸 "宽x高" (像素).
     */
    public static String getScreenSize() {
        DisplayMetrics dm = metrics();
        return dm.widthPixels + "x" + dm.heightPixels;
    }

    public static float getDpi() {
        return metrics().density;
    }

    public static double getDeviceDpi() {
        return metrics().densityDpi;
    }

    public static float getBrightness() {
        Context context = context();
        if (context == null) {
            return -1;
        }
        return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1);
    }

    public static String getAndroidId() {
        Context context = context();
        if (context == null) {
            return "";
        }
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public static String getClientId() {
        return getAndroidId();
    }

    public static String getDeviceId() {
        String imei = NetworkUtils.getImei(0);
        return imei == null || imei.length() == 0 || "null".equals(imei) ? getAndroidId() : imei;
    }

    public static String getAppVer() {
        Context context = context();
        if (context == null) {
            return "";
        }
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return String.valueOf(info.versionName);
        } catch (Exception e) {
            return "";
        }
    }

    public static String getNetworkOperator() {
        TelephonyManager tm = telephony();
        return tm == null ? "" : String.valueOf(tm.getNetworkOperator());
    }

    public static String getOperator() {
        TelephonyManager tm = telephony();
        return tm == null ? "" : String.valueOf(tm.getSimOperator());
    }

    public static String getCarrierName() {
        TelephonyManager tm = telephony();
        return tm == null ? "" : String.valueOf(tm.getNetworkOperatorName());
    }

    /**
     * 运营商: 0 未知, 1 移动, 2 联通, 3 电信 (按 MCC+MNC).
     */
    public static int getCarrier() {
        String op = getOperator();
        if (op.startsWith("46000") || op.startsWith("46002") || op.startsWith("46007")) {
            return 1;
        }
        if (op.startsWith("46001") || op.startsWith("46006")) {
            return 2;
        }
        if (op.startsWith("46003") || op.startsWith("46005") || op.startsWith("46011")) {
            return 3;
        }
        return 0;
    }

    public static int getOperatorsName() {
        return getCarrier();
    }

    public static String getMcc() {
        String op = getNetworkOperator();
        return op.length() >= 3 ? op.substring(0, 3) : "";
    }

    @SuppressLint("MissingPermission")
    private static GsmCellLocation cellLocation() {
        TelephonyManager tm = telephony();
        try {
            if (tm != null && tm.getCellLocation() instanceof GsmCellLocation) {
                return (GsmCellLocation) tm.getCellLocation();
            }
        } catch (Exception e) {
            // no permission
        }
        return null;
    }

    public static String getLac() {
        GsmCellLocation location = cellLocation();
        return location == null ? "" : String.valueOf(location.getLac());
    }

    public static String getCellularId() {
        GsmCellLocation location = cellLocation();
        return location == null ? "" : String.valueOf(location.getCid());
    }

    public static boolean hasSimCard(TelephonyManager tm) {
        return tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    private static WifiInfo wifiInfo() {
        Context context = context();
        if (context == null) {
            return null;
        }
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wm == null ? null : wm.getConnectionInfo();
    }

    public static String getBssId() {
        WifiInfo info = wifiInfo();
        return info == null ? "" : String.valueOf(info.getBSSID());
    }

    public static String getWifiMac() {
        return NetworkUtils.getWifiMacAddress();
    }

    public static String getMac() {
        return getWifiMac();
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getBluetoothMac() {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            return adapter == null ? "" : String.valueOf(adapter.getAddress());
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 最近一次已知位置 {经度, 纬度}; 无则 {0, 0}.
     */
    @SuppressLint("MissingPermission")
    public static double[] getLocation() {
        Context context = context();
        try {
            LocationManager lm = context == null ? null : (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (lm != null) {
                for (String provider : lm.getProviders(true)) {
                    Location location = lm.getLastKnownLocation(provider);
                    if (location != null) {
                        return new double[]{location.getLongitude(), location.getLatitude()};
                    }
                }
            }
        } catch (Exception e) {
            // no permission
        }
        return new double[]{0, 0};
    }

    public static double getLongitude() {
        return getLocation()[0];
    }

    public static boolean isRooted() {
        for (String dir : new String[]{"/system/bin/", "/system/xbin/", "/sbin/", "/su/bin/"}) {
            if (new File(dir + "su").exists()) {
                return true;
            }
        }
        return false;
    }

    public static boolean isSameDay(long time1, long time2) {
        Calendar c1 = Calendar.getInstance();
        c1.setTimeInMillis(time1);
        Calendar c2 = Calendar.getInstance();
        c2.setTimeInMillis(time2);
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
                && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
    }

    public static String generateId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * 检查 url 是否可以访问 (HTTP 状态低于 400).
     */
    public static boolean loopWeb(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            return conn.getResponseCode() < 400;
        } catch (IOException e) {
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    public static byte[] gzip(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            GZIPOutputStream gzip = new GZIPOutputStream(out);
            gzip.write(data);
            gzip.close();
        } catch (IOException e) {
            return new byte[0];
        }
        return out.toByteArray();
    }
}
