/*
 * Reports connectivity through the ConnectivityManager reached from the application context:
 * whether any network is connected, whether the active network is Wi-Fi, a numeric type code, a
 * readable type name, and the first non-loopback IPv4 address. getNetworkType chains
 * isNetworkAvailable, the private getMobileNetworkGeneration helper, a query of the preferred APN
 * and the active network's extra info. getNetworkTypeName also relies on
 * getMobileNetworkGeneration. The only shared state is the public preferApnUri field; every other
 * value is read fresh from the system on each call.
 */
package cn.dradaria.neoshare.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.XApplication;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

public class NetworkUtils {

    private static final String TAG = NetworkUtils.class.getSimpleName();

    /**
     * Content URI of the preferred APN row that getNetworkType queries. It is public and
     * non-final, so reassigning it changes what that query reads.
     */
    public static Uri preferApnUri = Uri.parse("content://telephony/carriers/preferapn");

    /**
     * Returns true as soon as any entry from getAllNetworkInfo is CONNECTED, not just the active
     * network. Returns false when the manager is null, the array is null, or nothing is connected.
     */
    public static boolean isNetworkAvailable() {
        // check Internet connection availability
        ConnectivityManager connMgr =
                (ConnectivityManager) XApplication.getContext().getSystemService(
                        Context.CONNECTIVITY_SERVICE);
        if (connMgr == null) {
            LogUtil2.logInfoTag(TAG, "Unavailabel");
        } else {
            // check if network is available
            NetworkInfo[] infos = connMgr.getAllNetworkInfo();
            if (infos != null) {
                for (int i = 0; i < infos.length; i++) {
                    if (infos[i].getState() == NetworkInfo.State.CONNECTED) {
                        LogUtil2.logInfoTag(TAG, "Availabel");
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Checks only the type of the active network, without calling isConnected. Returns false when
     * there is no active network.
     */
    public static boolean isWifiConnected() {
        ConnectivityManager cm = (ConnectivityManager) XApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        return null != activeNetwork && (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI);
    }

    /**
     * @return a network type code: 0 disconnected, 4 wifi, 5-22 mobile carrier/generation, 23 unknown
     */
    public static int getNetworkType() {
        try {
            ConnectivityManager cm = (ConnectivityManager) XApplication.getContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mobNetInfo = cm.getActiveNetworkInfo();
            // Availability is checked before the active network is inspected, so 0 (disconnected)
            // is returned while no network is connected.
            boolean bool = isNetworkAvailable();
            if (!bool) {
                return 0;
            }
            if (mobNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                return 4;
            } else if (mobNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                // i is the generation, 0, 1 or 2, or -1 when it is unknown. Both lookup tables
                // below switch on it. With -1 no case matches, and the method falls through to 23.
                int i = getMobileNetworkGeneration(XApplication.getContext());
                Cursor cursor = null;
                // The first lookup reads the "user" column of the preferred APN and matches the
                // "ctwap" and "ctnet" prefixes per generation. For example, generation 1 with user
                // "ctnet..." returns 8. Any exception while querying or reading is swallowed, and
                // the extra-info lookup below runs instead. The finally block closes the cursor on
                // every path, including the early returns.
                try {
                    cursor = XApplication.getContext().getContentResolver()
                            .query(preferApnUri, null, null, null, null);
                    if (cursor != null) {
                        cursor.moveToFirst();
                        String mode = cursor.getString(cursor.getColumnIndex("user"));
                        if (!TextUtils.isEmpty(mode)) {
                            switch (i) {
                                case 0:
                                    if (mode.startsWith("ctwap")) {
                                        return 9;
                                    }
                                    if (mode.startsWith("ctnet")) {
                                        return 10;
                                    }
                                    break;
                                case 1:
                                    if (mode.startsWith("ctwap")) {
                                        return 7;
                                    }
                                    if (mode.startsWith("ctnet")) {
                                        return 8;
                                    }
                                    break;
                                case 2:
                                    if (mode.startsWith("ctwap")) {
                                        return 5;
                                    }
                                    if (mode.startsWith("ctnet")) {
                                        return 6;
                                    }
                                    break;
                                default:
                                    break;

                            }
                        }
                    }

                } catch (final Exception e) {

                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                // The second lookup uses the active network's extra info, lowercased and compared
                // exactly. For example, generation 0 with "CMNET" becomes "cmnet" and returns 16.
                // Generation 2 only recognises "cmwap" and "cmnet".
                String netMode = mobNetInfo.getExtraInfo();
                LogUtil2.logInfoTag(TAG, "==================netmode:" + netMode);
                if (netMode != null) {
                    // 通过apn名称判断是否是联通和移动wap
                    netMode = netMode.toLowerCase();
                    switch (i) {
                        case 0:
                            if (netMode.equals("cmwap")) {
                                return 15;
                            } else if (netMode.equals("cmnet")) {
                                return 16;
                            } else if (netMode.equals("uninet")) {
                                return 22;
                            } else if (netMode.equals("uniwap")) {
                                return 21;
                            }
                            break;
                        case 1:
                            if (netMode.equals("cmwap")) {
                                return 13;
                            } else if (netMode.equals("cmnet")) {
                                return 14;
                            } else if (netMode.equals("3gnet")) {
                                return 20;
                            } else if (netMode.equals("3gwap")) {
                                return 19;
                            }
                            break;
                        case 2:
                            if (netMode.equals("cmwap")) {
                                return 11;
                            } else if (netMode.equals("cmnet")) {
                                return 12;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The result is 23 (unknown) for a mobile network whose names matched nothing or whose
        // generation is -1, and for active types other than Wi-Fi and mobile.
        return 23;
    }

    /**
     * Returns "network is unable" when there is no connected active network, and "WIFI" for Wi-Fi.
     * A mobile network gets "2G", "3G" or "4G" from getMobileNetworkGeneration. Anything else,
     * including mobile with generation -1, gives "other".
     */
    public static String getNetworkTypeName() {
        String typeName = "network is unable";
        ConnectivityManager cm = (ConnectivityManager) XApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (null == activeNetwork || !activeNetwork.isConnected()) {
            return typeName;
        }
        if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
            typeName = "WIFI";
        } else {
            typeName = "other";
            if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                switch (getMobileNetworkGeneration(XApplication.getContext())) {
                    case 0:
                        typeName = "2G";
                        break;
                    case 1:
                        typeName = "3G";
                        break;
                    case 2:
                        typeName = "4G";
                        break;
                    default:
                        break;
                }
            }
        }
        return typeName;
    }

    /**
     * @param context
     * @return 0, 2G, 1, 3G, 2, 4G, -1 otherwise
     */
    private static int getMobileNetworkGeneration(Context context) {
        // Maps the active network's subtype constant to a generation. Returns -1 when there is no
        // connected active network.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (null != activeNetwork && activeNetwork.isConnected()) {
            int subType = activeNetwork.getSubtype();

            switch (subType) {
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return 0; // 2G

                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    return 1; // 3G

                case TelephonyManager.NETWORK_TYPE_LTE:
                    return 2; // 4G

                default:
                    // Subtypes not listed above are matched by name, ignoring case: "TD-SCDMA",
                    // "WCDMA" and "CDMA2000" count as 3G. Every other subtype yields -1.
                    String subTypeName = activeNetwork.getSubtypeName();
                    if (subTypeName.equalsIgnoreCase("TD-SCDMA") || subTypeName.equalsIgnoreCase("WCDMA")
                            || subTypeName.equalsIgnoreCase("CDMA2000")) {
                        return 1; // 3G
                    }
            }
        }
        return -1;
    }

    /**
     * Walks the interfaces in enumeration order and returns the first address that is IPv4 and not
     * loopback. IPv6 addresses are skipped. Returns null when none is found or when enumeration
     * throws.
     */
    public static String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en
                    .hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr
                        .hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()
                            && inetAddress instanceof Inet4Address) {
                        return inetAddress.getHostAddress().toString();
                    }
                }
            }
        } catch (Exception e) {
        }
        return null;
    }
}
