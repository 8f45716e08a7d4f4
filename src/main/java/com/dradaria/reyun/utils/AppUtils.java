/*
 * Static helpers for the SDK cover device identification with fallbacks, network and screen state
 * checks, log wrappers, gzip-to-string compression, SHA-1 hex hashing, and inserting and deleting
 * records through the ReyunDatabase singleton. Device identity is resolved in this order: Android
 * ID, then the telephony device ID, then a caller-given IMEI, then a random UUID kept in the "ry"
 * preferences so later calls return the same value. Several platform lookups catch exceptions and
 * return a neutral value (empty string, 0, false, null or an empty list), while compressToString
 * lets IOException reach its caller.
 */
package com.dradaria.reyun.utils;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import cn.dradaria.analytics.util.Logger;

import com.dradaria.reyun.sdk.ReYunSDK;
import com.dradaria.reyun.sdk.SdkConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

public class AppUtils {

    /**
     * Tag for the android.util.Log calls in this class, taken from the SDK class's simple name.
     */
    private static final String logTag = ReYunSDK.class.getSimpleName();

    /**
     * check permission.
     */
    public static boolean hasPermission(Context context, String permission) {
        PackageManager pm = context.getPackageManager();
        // The check is for this app's own package. A denied permission logs an error and returns
        // false; it never throws.
        boolean result = pm.checkPermission(permission, context.getPackageName()) ==
                PackageManager.PERMISSION_GRANTED;
        if (!result) {
            logError(logTag, "Required permission [" + permission +  "]");
        }
        return result;
    }

    /**
     * convert diff value to string.
     */
    public static String diffToString(long start, long end) {
        // Example: start 1000 and end 1250 give "250"; an end before the start gives a negative
        // string such as "-250".
        return String.valueOf(end - start);
    }

    /**
     * device id.
     */
    public static String resolveDeviceId(Context context,String imeiId) {
        // Each fallback runs only while the result is still blank (null or whitespace): first the
        // stable ID, then the imeiId argument, then the persisted UUID.
        String result = "";
        String s;
        s = getStableDeviceId(context);

        if (!isBlank(s)) {
            result = s;
        }
        if (isBlank(result)) {
            result = imeiId;
        }
        if(isBlank(result))
        {
            result = getUuid(context);
        }
        return result;
    }

    public static String getUuid(Context context) {
        // The first call generates a random UUID and stores it with apply(), an asynchronous
        // write. Later calls read back the same string from the "ry" preferences.
        SharedPreferences mSharedPreferences = context.getSharedPreferences(
                "ry", Context.MODE_PRIVATE);
        String uuid = mSharedPreferences.getString(
                "uuid", "");
        if (isBlank(uuid)) {
            uuid = UUID.randomUUID().toString();
            mSharedPreferences.edit().putString("uuid", uuid).apply();
        }
        return uuid;
    }

    private static String getStableDeviceId(Context context) {
        String result;
        String tmp = getAndroidId(context);
        // The telephony device ID is read only when the Android ID is blank. Any exception from
        // that lookup reaches the caller.
        if (isBlank(tmp)) {
            TelephonyManager imeiManager = (TelephonyManager) context.getSystemService
                    (Context.TELEPHONY_SERVICE);
            tmp = imeiManager.getDeviceId();
            // Values shorter than 14 characters are discarded. For example, an 8-character ID
            // becomes "", so resolveDeviceId moves on to its next fallback.
            if (!isValidImei(tmp)) {
                tmp = "";
            }
        }
        result = tmp;
        return result;
    }

    public static String getImei(Context context) {
        TelephonyManager imeiManager = (TelephonyManager) context.getSystemService
                (Context.TELEPHONY_SERVICE);
        return imeiManager.getDeviceId();
    }

    private static boolean isValidImei(String imei) {
        return !isBlank(imei) && imei.length() >= 14;
    }

    public static String getAndroidId(Context context) {
        String result = "";
        result = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
        // One fixed Android ID value is treated as absent and replaced by "". A null from Settings
        // stays null, which callers handle through isBlank.
        if (result != null && result.equals("9774d56d682e549c")) {
            result = "";
        }
        return result;
    }
    /**
     * check wifi status.
     */
    public static boolean isWifiConnected(Context context) {
        boolean result = false;
        if (hasPermission(context,Manifest.permission.ACCESS_NETWORK_STATE)) {
            ConnectivityManager connectivityManager = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // The network must be active, available and report type name WIFI; the permission
            // checked above is network state.
            result = networkInfo != null
            && networkInfo.isAvailable()
            && networkInfo.getTypeName().toUpperCase(Locale.getDefault()).equals("WIFI");
        } else {
            // This log is printed only when SdkConfig reports debug flag 64 as set. It comes on
            // top of the error hasPermission has already logged.
            if (SdkConfig.isDebugFlagSet(64)) {
                logError(logTag,"lost----> " + Manifest.permission.ACCESS_NETWORK_STATE);
            }
        }
        return result;
    }

    /**
     * print debug log.
     */
    public static void logDebug(String tag, String message) {
        Log.d(tag, message);
    }

    /**
     * print info log.
     */
    public static void logInfo(String tag, String message) {
        Log.i(tag, message);
    }

    /**
     * print warning log.
     */
    public static void logWarn(String tag, String message) {
        Log.w(tag, message);
    }

    /**
     * print error log.
     */
    public static void logError(String tag, String message) {
        Log.e(tag, message);
    }

    /**
     * print exception.
     */
    public static void printException(Exception e) {
        e.printStackTrace();
    }

    /**
     * check network status.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService
                (Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            // Returns true as soon as any network reports CONNECTED. Unlike isWifiConnected there
            // is no permission check here, and a null manager or array gives false.
            NetworkInfo[] netWorkInfo = cm.getAllNetworkInfo();
            if (netWorkInfo != null) {
                for (int i = 0; i < netWorkInfo.length; i++) {
                    if (netWorkInfo[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * check string.
     */
    public static boolean isBlank(String s) {
        // Whitespace-only strings count as blank, so "  " gives true, as does null.
        return s == null || s.trim().length() == 0;
    }

    /**
     * check default string.
     */
    public static String valueOrDefault(String s, String d, String tag) {
        String result = s;
        if (isBlank(s)) {
            result = d;
        }
        // The warning fires whenever the returned value equals the default, including when s was
        // non-blank but equal to d. Example: s " " and d "unknown" return "unknown" and log tag. d
        // must be non-null.
        if (d.equals(result)) {
            logWarn(logTag, tag);
        }
        return result;
    }

    /**
     * get package version.
     */
    public static String getAppVersion(Context context, String versionPlaceHolder) {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            // Flags 0 ask for basic info only. If the package is not found, the stack trace is
            // printed and versionPlaceHolder is returned. A found package may still have a null
            // versionName.
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String versionName = null;
        if (packageInfo != null) {
            versionName = packageInfo.versionName;
        } else {
            versionName = versionPlaceHolder;
        }

        return versionName;
    }

    /**
     * compress source string to zip format string.
     */
    public static String compressToString(String source) throws IOException {
        String result = source;
        // Null or blank input is returned unchanged, without compression.
        if (!isBlank(source)) {
            ByteArrayInputStream in = new ByteArrayInputStream
                    (source.getBytes("utf-8"));

            // Transform our user string into a compressed Gzip chunk
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            gzipStream(in, baos);

            // Transform our Gzip chunk to a string, using the "lossless" iso-8859-1 character map
            result = baos.toString("iso-8859-1");
        }
        return result;
    }


    private static void gzipStream(ByteArrayInputStream from, ByteArrayOutputStream to)
            throws IOException {
        GZIPOutputStream os = new GZIPOutputStream(to);
        // The input is copied in chunks of up to 2096 bytes. read returns -1 at end of stream,
        // which ends the loop.
        byte[] buffer = new byte[2096];
        int length;
        while ((length = from.read(buffer)) > 0) {
            os.write(buffer, 0, length);
        }
        // finish writes the gzip trailer, which the output needs to be a complete gzip stream.
        // Closing also closes the ByteArrayOutputStream, which has no effect there, so the caller
        // can still read baos.
        os.finish();
        os.flush();
        os.close();
    }

    /**
     * add record to database.
     */
    public static long insertRecord(Context context, String what, byte[] value) {
        long result = -1;
        try {
            ContentValues cv = new ContentValues();
            cv.put("what", what);
            cv.put("value", value);
            // Priority is the current time in whole seconds, cast to int. Example: 5000123 ms is
            // stored as 5000. deleteRecord removes rows by this same value, so records inserted in
            // the same second share a priority.
            cv.put("priority",(int)(System.currentTimeMillis()/1000));
            ReyunDatabase db = ReyunDatabase.getInstance(context);
            db.open();
            result = db.insertGame(cv);
            db.close();
        } catch (Exception e) {
            printException(e);
        }
        // This log runs on success and on failure. On failure it reports -1.
        logInfo(logTag, "addRecordToDbase with id->" + result);
        return result;
    }

    public static void deleteRecord(Context context,  int priority) {
            try {
                ReyunDatabase db = ReyunDatabase.getInstance(context);
                db.open();
                // Removes every row whose priority matches, for example the seconds value
                // insertRecord stored. Exceptions are printed and swallowed.
                db.deleteByPriority(priority);
                db.close();
            } catch (Exception e) {
                       printException(e);
            }
    }

    public static String hashSha1(String data) {
        return sha1Hex(data);
    }

    private static String sha1Hex(String data) {
        String result;
        try {
            MessageDigest SHA1 = MessageDigest.getInstance("SHA-1");
            // getBytes() uses the platform's default charset. A null data string throws
            // NullPointerException, which the catch below does not handle.
            SHA1.update(data.getBytes());
            byte[] messageDigest = SHA1.digest();
            StringBuffer hexString = new StringBuffer();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF turns the signed byte into 0–255. Example: byte -1 becomes
                // "ff", and byte 10 becomes "a", padded to "0a". The 20-byte digest always yields
                // 40 hex characters.
                String shaHex = Integer.toHexString(aMessageDigest & 0xFF);
                if (shaHex.length() < 2) {
                    hexString.append(0);
                }
                hexString.append(shaHex);
            }
            result = hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            printException(e);
            result = "";
        }
        return result;
    }

    /**
     * check input is too large.
     */
    public static boolean isTooLarge(String input) {
        boolean result = false;
        // The limit counts UTF-16 chars, not encoded bytes. Null is never too large. Example: a
        // 65535-char string gives false and a 65536-char one gives true.
        if (input != null && input.length() >= 65536) {
            result = true;
        }
        return result;
    }

    /**
     * create random number string.
     */
    public static String randomNumberString() {
        // Math.random() is in [0,1), so the result ranges from 0 to 1999999998 and is never
        // negative.
        int i = (int) (Math.random() * 1999999999);
        return String.valueOf(i);
    }

    private static PackageInfo getPackageInfo3( Context context, String packageName ) {
        PackageInfo packageInfo = null;
        try {
            // Any exception, such as the package not being installed, is logged and gives null.
            // Callers treat null as unavailable.
            packageInfo = context.getApplicationContext().getPackageManager().getPackageInfo(packageName, PackageManager.GET_CONFIGURATIONS);
        }catch( Exception e) {
            Logger.info("getPackageInfo:" + e.toString());
        }
        return packageInfo;
    }

    public static int canTransferToTrafficControl(Context context) {
        int ret = 0;
        try {
            // Returns 1 only when this specific package is installed with versionCode at least 30.
            // Otherwise, or on any exception, it returns 0.
            PackageInfo packageInfo = getPackageInfo3(context, "cn.dradaria.trafficcontrol");
            if (packageInfo != null) {
                int version = packageInfo.versionCode;
                if (version >= 30) {
                    ret = 1;
                }
            }
        }catch (Exception e) {
            Logger.error("canTransferDataToTrafficControl:" + e.toString());
        }
        return ret;

    }

    public static int canTransferToNeopush(Context context) {
        int ret = 0;
        try{
            PackageInfo packageInfo  = getPackageInfo3(context, "cn.dradaria.neopush");
            if (packageInfo != null) {
                int version = packageInfo.versionCode;
                // Same pattern for another package, with a versionCode threshold of 200. The
                // outcome is logged only when the package is found.
                if (version >= 200) {
                    ret = 1;
                }
                Logger.info("canTransferDataToTrafficControl:" + ret + ",pushCode:"+version);
            }
        } catch( Exception e ) {
            Logger.error("canTransferDataToTrafficControl:" + e.toString());
        }
        return ret;

    }

    public static List<String> getImeiList(Context context) {
        List<String> imeiList = new ArrayList();
        try {
            // Reads the primary SIM slot from a global setting and defaults to 0 when the setting
            // is absent.
            int slot = Settings.Global.getInt(context.getContentResolver(), "config.pre_primary_slot", 0);
            Logger.debugTagged("Apputil", "primarySlot=" + slot);
            Class clz = Class.forName("android.telephony.TelephonyManager");
            Logger.debugTagged("Apputil", "clz=" + clz.getName());
            Constructor constructor = clz.getConstructor(new Class[] { Context.class });
            Object instance = constructor.newInstance(new Object[] { context.getApplicationContext() });
            Logger.debugTagged("Apputil", "instance=" + String.valueOf(instance.getClass()));
            // These methods are found by reflection. If either getImei variant or
            // isMultiSimEnabled is missing, the catch returns the list collected so far, which may
            // be empty.
            Method isMultiSimEnabled = clz.getDeclaredMethod("isMultiSimEnabled", new Class[0]);
            boolean multiSimEnable = ((Boolean)isMultiSimEnabled.invoke(instance, new Object[0])).booleanValue();
            Logger.debugTagged("Apputil", "isMultiSimEnabled = " + multiSimEnable);
            Method getImeiForSlot = clz.getDeclaredMethod("getImei", new Class[] { int.class });
            Method getImei = clz.getDeclaredMethod("getImei", new Class[0]);
            // The primary slot is read first, then the other one (slot 0 pairs with 1, any other
            // slot pairs with 0), so the primary IMEI comes first. Empty and duplicate values are
            // skipped.
            if (multiSimEnable) {
                String imei = (String)getImeiForSlot.invoke(instance, new Object[] { Integer.valueOf(slot) });
                if (!TextUtils.isEmpty(imei))
                    imeiList.add(imei);
                imei = (String)getImeiForSlot.invoke(instance, new Object[] { Integer.valueOf(slot == 0 ? 1 : 0) });
                if (!TextUtils.isEmpty(imei) && !imeiList.contains(imei))
                    imeiList.add(imei);
            } else {
                String imei = (String)getImei.invoke(instance, new Object[0]);
                if (!TextUtils.isEmpty(imei) && !imeiList.contains(imei))
                    imeiList.add(imei);
            }
        } catch (Exception e) {
            Logger.debugTagged("Apputil", "exceoption=" + e.getMessage());
        }
        return imeiList;
    }

    public static boolean isScreenOn4(Context c )
    {
        boolean ret = false;
        try {
            PowerManager dm = (PowerManager)c.getSystemService(Context.POWER_SERVICE);
            // Any exception leaves ret false, so a failed lookup reads as screen off.
            ret = dm.isScreenOn();
        } catch (Exception e) {

        }
        return ret;
    }

    public static String getPhoneNumber(Context context) {
        String ret = "";
        try {
             TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
             // getLine1Number may return null. An exception, such as a missing permission, leaves
             // "".
             ret = tm.getLine1Number();
        } catch (Exception e) {

        }
        return ret;
    }

}
