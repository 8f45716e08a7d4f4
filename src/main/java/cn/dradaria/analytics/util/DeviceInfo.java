/*
 * Gathers device, OS, screen, CPU, locale, network and installed-package facts for analytics as
 * stateless static calls that re-query the system every time and log each result through Logger.
 * Many string lookups substitute the literal "unKnow" when a source is empty or a caught exception
 * occurs. Several lookups branch on the SDK level or use reflection on the hidden
 * android.os.SystemProperties class. The package checks read AnalyticsConfig.sdkVersion to decide
 * whether reports may be handed to companion packages, and adjustTimestamp applies
 * AnalyticsConfig.serverTimeOffset.
 */
package cn.dradaria.analytics.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import cn.dradaria.analytics.core.AnalyticsConfig;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Locale;
import java.util.TimeZone;

// 用来获取设备信息的工具类
public class DeviceInfo {

    /**
     * Reads the hardware address of the "wlan0" interface and formats each byte as two uppercase
     * hex digits joined by colons, e.g. bytes 0x02,0x00,0x00,0x00,0x00,0x00 give
     * "02:00:00:00:00:00". If the interface is missing, getByName returns null and the exception
     * that follows is caught and turned into "unKnow". A null address array also gives "unKnow".
     */
    public static String getHighMacAddress() {
        StringBuilder buf = new StringBuilder();
        try {
            byte[] addr = NetworkInterface.getByName("wlan0").getHardwareAddress();
            if (addr == null) {
                return "unKnow";
            }
            for (byte b : addr) {
                // %02X formats a negative Byte as its unsigned value, so 0xAC prints as "AC" and
                // not as a sign-extended int.
                buf.append(String.format("%02X:", b));
            }
            // Drops the trailing colon left by the last byte; an empty address array skips this
            // and yields an empty string.
            if (buf.length() > 0) {
                buf.deleteCharAt(buf.length() - 1);
            }
        } catch (Exception e) {
            Logger.error("getMacHighM  " + e.toString());
            return "unKnow";
        }
        Logger.info("getMacHighM:" + buf.toString());
        return buf.toString();
    }

    public static String getMacAddress(Context context) {
        return getMacAddress(context, true);
    }

    /**
     * When isSupportMac is false, "unKnow" is returned without touching any hardware API.
     */
    public static String getMacAddress(Context context, boolean isSupportMac) {
        String mac = "unKnow";
        if (!isSupportMac) {
            return mac;
        }

        // Above LOLLIPOP_MR1, i.e. from API 23, the interface-based lookup is used; older releases
        // ask WifiManager.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            mac = getHighMacAddress();
        } else {
            mac = getLowMacAddress(context);
        }
        return mac;
    }

    /**
     * Asks WifiManager for the current connection's MAC. A null WifiInfo, a null or empty address,
     * or any exception all give "unKnow".
     */
    public static String getLowMacAddress(Context context) {
        String mac = "unKnow";
        try {
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi.getConnectionInfo();
            if (info != null) {
                mac = info.getMacAddress();
            } else {
                mac = "unKnow";
            }
            if (TextUtils.isEmpty(mac)) {
                mac = "unKnow";
            }
        } catch (Exception e) {
            Logger.error("getMacLowM  " + e.toString());
        }
        Logger.info("getMacLowM:" + mac);
        return mac;
    }

    /**
     * Build.TIME is the build timestamp in milliseconds since the epoch, returned unchanged.
     */
    public static long getBuildTime() {
        Logger.info("getDeviceManutime:" + Build.TIME);
        return Build.TIME;
    }

    public static String getOsName() {
        return "Android";
    }

    public static String getOsVersion() {  // 操作系统版本
        Logger.info("getOsVersion:" + Build.VERSION.RELEASE);
        return Build.VERSION.RELEASE;
    }

    /**
     * Reads the system property "ro.build.rom.id" through SystemProperties.get(key, default),
     * located by reflection, so the passed default "unKnow" comes back when the property is unset.
     * Any reflection failure leaves the same value.
     */
    public static String getUiVersion() {
        String uiversion = "unKnow";
        try {
            Class<?> cls = Class.forName("android.os.SystemProperties");
            Object invoker = null;
            Method m = cls.getDeclaredMethod("get", new Class<?>[]{String.class, String.class});
            // get is static, so the receiver passed to invoke is ignored and cls simply fills that
            // slot.
            invoker = (String) m.invoke(cls, "ro.build.rom.id", "unKnow");
            uiversion = (String) invoker;
        } catch (ClassNotFoundException e1) {
            e1.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        Logger.info("getUiVersion:" + uiversion);
        return uiversion;
    }

    /**
     * Same reflective lookup as getUiVersion, for "ro.build.rom.internal.id".
     */
    public static String getRomInternalId() {
        String uiversion = "unKnow";
        try {
            Class<?> cls = Class.forName("android.os.SystemProperties");
            Object invoker = null;
            Method m = cls.getDeclaredMethod("get", new Class<?>[]{String.class, String.class});
            invoker = (String) m.invoke(cls, "ro.build.rom.internal.id", "unKnow");
            uiversion = (String) invoker;
        } catch (ClassNotFoundException e1) {
            e1.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        Logger.info("getRoomVersion:" + uiversion);
        return uiversion;
    }

    /**
     * Same reflective lookup as getUiVersion, for "ro.build.internal.id".
     */
    public static String getInternalId() {
        String uiversion = "unKnow";
        try {
            Class<?> cls = Class.forName("android.os.SystemProperties");
            Object invoker = null;
            Method m = cls.getDeclaredMethod("get", new Class<?>[]{String.class, String.class});
            invoker = (String) m.invoke(cls, "ro.build.internal.id", "unKnow");
            uiversion = (String) invoker;
        } catch (ClassNotFoundException e1) {
            e1.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        Logger.info("getDeviceInternal:" + uiversion);
        return uiversion;
    }

    /**
     * Returns {shorter side, longer side} of the default display in pixels, so the result does not
     * depend on orientation.
     */
    public static int[] getScreenSize(Context context) {
        int[] screensize = new int[2];
        WindowManager windowmanager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowmanager.getDefaultDisplay();
        // Below HONEYCOMB_MR2 only getWidth/getHeight exist. Later releases call getSize(Point)
        // reflectively, and a reflection failure leaves both sides at 0.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
            screensize[0] = display.getWidth();
            screensize[1] = display.getHeight();
        } else {
            try {
                Method method = display.getClass().getMethod("getSize", Point.class);
                Point point = new Point();
                method.invoke(display, point);
                screensize[0] = point.x;
                screensize[1] = point.y;
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        // 保证第一是小的
        if (screensize[0] > screensize[1]) {
            // A 1920 by 1080 reading becomes {1080, 1920}.
            int temp = screensize[0];
            screensize[0] = screensize[1];
            screensize[1] = temp;
        }
        Logger.info("(" + screensize[0] + "," + screensize[1] + ")");
        return screensize;
    }

    /**
     * Returns the text after the first colon and its following whitespace on the first line of
     * /proc/cpuinfo, e.g. "name\t: value" gives "value". The split limit of 2 keeps any later
     * colons inside the value. A missing file or a read error leaves "unKnow".
     */
    public static String getCpuInfo() {
        String result = "unKnow";
        BufferedReader br = null;
        try {
            final String path = "/proc/cpuinfo";
            br = new BufferedReader(new FileReader(path));
            // 第一行冒号后的内容
            result = br.readLine().split(":\\s+", 2)[1];
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The reader is closed after the try on every path that reaches here, including after a
        // caught IOException.
        if (null != br) {
            try {
                br.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Logger.info("getCpu:" + result);
        return result;
    }

    /**
     * Scans /proc/cpuinfo for the first line starting with "Hardware" and returns the text after
     * its colon and whitespace. If no such line exists, the loop runs to the end of the file and
     * "unKnow" is kept.
     */
    public static String getBoardName() {
        String boardName = "unKnow";
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader("/proc/cpuinfo"));
            String line;
            while ((line = br.readLine()) != null) {
                if (line.startsWith("Hardware")) {
                    // Limit 2 keeps later colons in the value, e.g. "Hardware\t: A:B" gives "A:B".
                    String[] infos = line.split(":\\s+", 2);
                    boardName = infos[1];
                    break;
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (br != null) {
            try {
                br.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Logger.info("getDeviceBoard:" + boardName);
        return boardName;
    }

    /**
     * Prefers the SIM's ISO country code and falls back to the default Locale's country only when
     * the SIM lookup reports "unKnow". An empty locale country also ends as "unKnow".
     */
    public static String getCountry2(Context context) {
        String country = getSimCountry(context);
        if ("unKnow".equals(country)) {
            country = Locale.getDefault().getCountry();
            if (TextUtils.isEmpty(country)) {
                country = "unKnow";
            }
        }
        Logger.info("getCountry:" + country);
        return country;
    }

    /**
     * An empty result from getSimCountryIso is mapped to "unKnow" here, and that is the value
     * getCountry2 checks before falling back.
     */
    private static String getSimCountry(Context context) {  // 获取sim国家码
        TelephonyManager teleManager = (TelephonyManager) (context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE));
        String country = teleManager.getSimCountryIso();
        if (TextUtils.isEmpty(country)) {
            country = "unKnow";
        }
        Logger.info("getCountrySim:" + country);
        return country;
    }

    /**
     * The Wi-Fi path reads the address from WifiManager; otherwise the network interfaces are
     * scanned for an IPv4 address.
     */
    public static String getIpAddress(Context context) {
        if (isWifiConnected(context)) {
            return getWifiIp(context);
        } else {
            return getIpFromInterfaces();
        }
    }

    public static boolean isWifiConnected(Context context) {  // wifi是否已连接
        ConnectivityManager conManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conManager != null) {
            NetworkInfo netInfo = conManager.getActiveNetworkInfo();
            if (netInfo != null) {
                return netInfo.getType() == ConnectivityManager.TYPE_WIFI;
            }
        }
        return true;
    }

    /**
     * WifiInfo.getIpAddress packs the IPv4 address into an int, which intToIp turns into dotted
     * form. A null WifiInfo or any exception gives "unKnow".
     */
    private static String getWifiIp(Context context) {
        String ip = "unKnow";
        try {
            WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = manager.getConnectionInfo();
            if (info != null) {
                int ipAddress = info.getIpAddress();
                ip = intToIp(ipAddress);
            } else {
                ip = "unKnow";
            }
        } catch (Exception e) {
            Logger.error("getIpFromWifi  " + e.toString());
        }
        Logger.info("getIp:" + ip);
        return ip;
    }

    private static String intToIp(int i) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(i & 0xFF).append(".");
        buffer.append((i >> 8) & 0xFF).append(".");
        buffer.append((i >> 16) & 0xFF).append(".");
        buffer.append((i >> 24) & 0xFF);
        return buffer.toString();
    }

    /**
     * Walks every address of every interface and keeps the last non-loopback IPv4 address seen, so
     * when there are several candidates the enumeration order decides. Finding none gives
     * "unKnow".
     */
    private static String getIpFromInterfaces() {
        String ip = "unKnow";
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface ni = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = ni.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && (inetAddress instanceof Inet4Address)) {
                        ip = inetAddress.getHostAddress().toString();
                    }
                }
            }
        } catch (Exception e) {
            Logger.error("getIpFromNetworkInterface  " + e.toString());
        }
        Logger.info("getIpFromNetworkInterface:" + ip);
        return ip;
    }

    /**
     * Divides the raw offset in milliseconds by 3600000 using integer division, so daylight saving
     * is ignored and half-hour zones truncate toward zero, e.g. +5:30 gives 5 and -3:30 gives -3.
     */
    public static int getTimeZoneOffset() {
        TimeZone tz = TimeZone.getDefault();
        int offset = tz.getRawOffset() / 3600000;
        Logger.info("timeZone:" + offset);
        return offset;
    }

    /**
     * Returns the default locale's language code, or "unKnow" if it is empty.
     */
    public static String getLanguage2() {
        String language = Locale.getDefault().getLanguage();
        if (TextUtils.isEmpty(language)) {
            language = "unKnow";
        }
        Logger.info("language:" + language);
        return language;
    }

    /**
     * Maps the active network to "WIFI", "2G", "3G" or "4G". No manager, no active network, any
     * other network type, or a mobile subtype not listed below gives "unKnow".
     */
    public static String getNetworkType(Context context) {
        String networkTypeResult = "";
        ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            Logger.debug("couldn't get connectivity manager");
            networkTypeResult = "unKnow";
        } else {
            NetworkInfo netInfo = manager.getActiveNetworkInfo();
            if (netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                networkTypeResult = "WIFI";
            } else if (netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                // The subtype is a TelephonyManager NETWORK_TYPE constant, and several constants
                // share each generation label.
                switch (netInfo.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        networkTypeResult = "2G";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_UMTS: {
                        int networkType = netInfo.getSubtype();
                        if (networkType == TelephonyManager.NETWORK_TYPE_EVDO_0
                                || networkType == TelephonyManager.NETWORK_TYPE_EVDO_A
                                || networkType == TelephonyManager.NETWORK_TYPE_EVDO_B) {
                            networkTypeResult = "3G";
                        } else if (TelephonyManager.NETWORK_TYPE_HSDPA == networkType
                                || TelephonyManager.NETWORK_TYPE_EHRPD == networkType
                                || TelephonyManager.NETWORK_TYPE_HSPAP == networkType
                                || TelephonyManager.NETWORK_TYPE_HSUPA == networkType) {
                            networkTypeResult = "3G";
                        } else if (TelephonyManager.NETWORK_TYPE_UMTS == networkType) {
                            networkTypeResult = "3G";
                        } else {
                            networkTypeResult = "unKnow";
                        }
                        break;
                    }
                    // LTE is the only subtype reported as "4G".
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        networkTypeResult = "4G";
                        break;
                    default:
                        networkTypeResult = "unKnow";
                        break;
                }
            } else {
                networkTypeResult = "unKnow";
            }
        }
        Logger.info("getAccessType:" + networkTypeResult);
        return networkTypeResult;
    }

    /**
     * getSimOperator returns the SIM provider's MCC followed by its MNC as digits; an empty result
     * becomes "unKnow".
     */
    public static String getCarrier(Context context) {
        TelephonyManager mTelephonyManager = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        String carrier = mTelephonyManager.getSimOperator();
        if (TextUtils.isEmpty(carrier)) {
            carrier = "unKnow";
        }
        Logger.info("getCarrier:" + carrier);
        return carrier;
    }

    /**
     * Uses the same branching as getNetworkType but returns the specific subtype name, e.g.
     * NETWORK_TYPE_1xRTT gives "RTT". Unlisted subtypes and networks that are neither Wi-Fi nor
     * mobile give "unKnow".
     */
    public static String getNetworkSubtypeName(Context context) {
        String name = "";
        ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            Logger.debug("couldn't get connectivity manager");
            name = "unKnow";
        } else {
            NetworkInfo netInfo = manager.getActiveNetworkInfo();
            if (netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                name = "WIFI";
            } else if (netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                switch (netInfo.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                        name = "RTT";
                        break;
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                        name = "CDMA";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                        name = "EDGE";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        name = "EVDO_0";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        name = "EVDO_A";
                        break;
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                        name = "GPRS";
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                        name = "HSDPA";
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        name = "HSPAP";
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                        name = "HSUPA";
                        break;
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        name = "IDEN";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        name = "EVDO_B";
                        break;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        name = "LTE";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                        name = "EHRPD";
                        break;
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                        name = "UMTS";
                        break;
                    default:
                        name = "unKnow";
                        break;
                }
            } else {
                name = "unKnow";
            }
        }
        Logger.info("getAccessType:" + name);
        return name;
    }

    /**
     * Looks the package up with GET_CONFIGURATIONS. A package that is not installed, or any other
     * failure, is caught and yields null, and isPackageInstalled and both canTransfer checks rely
     * on that null.
     */
    private static PackageInfo getPackageInfo2(Context context, String pkgName) {
        PackageInfo pi = null;
        try {
            PackageManager pm = context.getApplicationContext().getPackageManager();
            pi = pm.getPackageInfo(pkgName, PackageManager.GET_CONFIGURATIONS);
        } catch (Exception e) {
            Logger.info("getPackageInfo:" + e.toString());
        }
        return pi;
    }

    public static boolean isTrafficControlInstalled(Context context) {
        boolean isInstalled = isPackageInstalled(context, "cn.dradaria.trafficcontrol");
        Logger.info("isTrafficControlInstalled:" + isInstalled);
        return isInstalled;
    }

    public static boolean isNeoPushInstalled(Context context) {
        boolean isInstalled = isPackageInstalled(context, "cn.dradaria.neopush");
        Logger.info("isNeoPushInstalled:" + isInstalled);
        return isInstalled;
    }

    /**
     * The ROM is judged by whether the "cn.dradaria.accounts" package is present.
     */
    public static boolean isNubiaRom(Context context) {
        boolean isRom = isPackageInstalled(context, "cn.dradaria.accounts");
        Logger.info("isNubiaRom:" + isRom);
        return isRom;
    }

    /**
     * Returns true only when the companion package's versionName, with dots removed and parsed as
     * an int, is at least the SDK version parsed the same way, e.g. "2.1.5" gives 215 against
     * "2.1.0" giving 210, so true. A versionName that does not parse, or is null, throws inside
     * the try and leaves false. An absent package also gives false.
     */
    public static boolean canTransferToTrafficControl(Context context) {
        boolean canTransfer = false;
        try {
            String sdkVersion = AnalyticsConfig.sdkVersion;
            PackageInfo packageInfo = getPackageInfo2(context, "cn.dradaria.trafficcontrol");
            if (packageInfo != null) {
                int trafficControlCode = Integer.parseInt(packageInfo.versionName.replace(".", ""));
                int sdkCode = Integer.parseInt(sdkVersion.replace(".", ""));
                canTransfer = trafficControlCode >= sdkCode;
                Logger.info("canTransferDataToTrafficControl:" + canTransfer + ",trafficControlCode:" + trafficControlCode + ",sdkCode:" + sdkCode);
            }
        } catch (Exception e) {
            Logger.error("canTransferDataToTrafficControl:" + e.toString());
        }
        return canTransfer;
    }

    /**
     * Compares the companion's integer versionCode against 200 instead of parsing a version name;
     * an absent package gives false.
     */
    public static boolean canTransferToNeoPush(Context context) {
        boolean canTransfer = false;
        try {
            PackageInfo packageInfo = getPackageInfo2(context, "cn.dradaria.neopush");
            if (packageInfo != null) {
                int pushCode = packageInfo.versionCode;
                canTransfer = pushCode >= 200;
                Logger.info("canTransferDataToTrafficControl:" + canTransfer + ",pushCode:" + pushCode);
            }
        } catch (Exception e) {
            Logger.error("canTransferDataToTrafficControl:" + e.toString());
        }
        return canTransfer;
    }

    /**
     * Returns true when getPackageInfo2 finds the package.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        return getPackageInfo2(context, packageName) != null;
    }

    /**
     * Adds AnalyticsConfig.serverTimeOffset to the given time, e.g. 1000 with an offset of -200
     * gives 800.
     */
    public static long adjustTimestamp(long systemCurTimestamp) {
        return systemCurTimestamp + AnalyticsConfig.serverTimeOffset;
    }
}
