package cn.dradaria.neopush.commons;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Process;
import android.os.UserManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import cn.dradaria.neopush.PushApplication;
import cn.dradaria.neopush.sdk.LocalRecoder;
import cn.dradaria.neopush.sdk.PushStore;
import cn.dradaria.neopush.service.DataUploadService;
import cn.dradaria.neopush.service.NeoPushService;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The push SDK's device, package and settings helpers, and the locks that keep its stored state
 * consistent between threads.
 */
public class AppUtil {
    public static final String PUSH_PACKAGE = "cn.dradaria.neopush";
    private static final String PREFS = "neopush_app_util";
    private static final String CRASH_PREFIX = "crash-";

    private static final ReentrantLock CALL_LOCK = new ReentrantLock();
    private static final ReentrantLock PREFS_LOCK = new ReentrantLock();
    private static final ReentrantLock CONFIG_LOCK = new ReentrantLock();
    private static final ReentrantLock APP_INFO_LOCK = new ReentrantLock();
    private static final ReentrantLock PREFERENCES_LOCK = new ReentrantLock();
    private static final ReentrantLock UPLOAD_LOCK = new ReentrantLock();
    private static PowerManager.WakeLock wakeLock;
    private static Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static void unlock(ReentrantLock lock) {
        if (lock.isHeldByCurrentThread()) {
            lock.unlock();
        }
    }

    // ---- locks ----

    public static void beginCall() {
        CALL_LOCK.lock();
    }

    public static void endCall() {
        unlock(CALL_LOCK);
    }

    public static void enterPrefsAccess() {
        PREFS_LOCK.lock();
    }

    public static void exitPrefsAccess() {
        unlock(PREFS_LOCK);
    }

    public static void beginConfigAccess() {
        CONFIG_LOCK.lock();
    }

    public static void endConfigAccess() {
        unlock(CONFIG_LOCK);
    }

    public static void lockAppInfo() {
        APP_INFO_LOCK.lock();
    }

    public static void unlockAppInfo() {
        unlock(APP_INFO_LOCK);
    }

    public static void lockPreferences() {
        PREFERENCES_LOCK.lock();
    }

    public static void unlockPreferences() {
        unlock(PREFERENCES_LOCK);
    }

    /** Keeps the CPU awake for up to 10 seconds while the service reconnects. */
    public static synchronized void acquireWakeLock(Context context) {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "neopush:connect");
            wakeLock.setReferenceCounted(false);
        }
        wakeLock.acquire(10 * 1000L);
    }

    public static synchronized boolean hasProcessLock() {
        return wakeLock != null && wakeLock.isHeld();
    }

    public static synchronized void releaseProcessLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    // ---- packages and components ----

    public static boolean isNeoPushApp(Context context) {
        return context != null && PUSH_PACKAGE.equals(context.getPackageName());
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The stand-alone push app is on the device and this is a client app. */
    public static boolean isSystemPushInstalled(Context context) {
        return !isNeoPushApp(context) && isAppInstalled(context, PUSH_PACKAGE);
    }

    public static boolean useSystemPush(Context context) {
        return isSystemPushInstalled(context);
    }

    /** This process's own push service. */
    public static ComponentName getServiceComponent(Context context) {
        return new ComponentName(context.getPackageName(), NeoPushService.class.getName());
    }

    /** The push service that a client talks to: the push app's when it is installed, else its own. */
    public static ComponentName getPushServiceComponent(Context context) {
        if (useSystemPush(context)) {
            return new ComponentName(PUSH_PACKAGE, NeoPushService.class.getName());
        }
        return getServiceComponent(context);
    }

    /** A message of another package is shown by this app only when that package is installed here. */
    public static boolean isPackageAllowed(Context context, String packageName) {
        return isAppInstalled(context, packageName);
    }

    public static String getAppVersion(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    public static int getAppVersionCode(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    public static Bitmap getAppIcon(Context context, String packageName) {
        try {
            Drawable drawable = context.getPackageManager().getApplicationIcon(packageName);
            if (drawable instanceof BitmapDrawable) {
                return ((BitmapDrawable) drawable).getBitmap();
            }
            int w = Math.max(1, drawable.getIntrinsicWidth());
            int h = Math.max(1, drawable.getIntrinsicHeight());
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, w, h);
            drawable.draw(canvas);
            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }

    /** The icon resource of the package's application, usable as a small icon only for this app itself. */
    public static int getAppIconResourceId(Context context, String packageName) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
            return packageName.equals(context.getPackageName()) ? info.icon : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /** The notification id of a message: the same package, id and type always give the same number. */
    public static int getNotifyId(String packageName, int notifyId, int type) {
        return (packageName + ":" + type + ":" + notifyId).hashCode() & 0x7fffffff;
    }

    // ---- device ----

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getSoftwareVersion() {
        return Build.DISPLAY;
    }

    public static String getUiVersion() {
        return Build.VERSION.INCREMENTAL;
    }

    public static String getBoardInfo() {
        return Build.BOARD;
    }

    /** The ROM's maker, sent as the device's ROM channel. */
    public static String getChannelCode() {
        return Build.MANUFACTURER;
    }

    /** The serial number of the device user that runs the app, sent as the set-device user id. */
    public static long getDeviceName(Context context) {
        UserManager um = (UserManager) context.getSystemService(Context.USER_SERVICE);
        return um == null ? 0 : um.getSerialNumberForUser(Process.myUserHandle());
    }

    @SuppressWarnings("deprecation")
    public static String getImei(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = tm == null ? null : tm.getDeviceId();
            return imei == null ? "" : imei;
        } catch (Exception e) {
            return "";
        }
    }

    /** The IMEIs of the device's SIM slots that can be read; empty when none can. */
    public static List<String> getImeiList(Context context) {
        List<String> list = new ArrayList<>();
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                for (int slot = 0; slot < tm.getPhoneCount(); slot++) {
                    String imei = tm.getImei(slot);
                    if (!TextUtils.isEmpty(imei)) {
                        list.add(imei);
                    }
                }
            }
        } catch (Exception e) {
            // no permission to read them
        }
        return list;
    }

    /** The MEID of a CDMA phone, or "" when there is none or it can't be read. */
    public static String getDeviceExtras(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String meid = tm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? tm.getMeid() : null;
            return meid == null ? "" : meid;
        } catch (Exception e) {
            return "";
        }
    }

    /** The first IPv4 address of the device that is not loopback, as a big-endian int; 0 when there is none. */
    public static int getIpAddress(Context context) {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address.getAddress().length == 4) {
                        return java.nio.ByteBuffer.wrap(address.getAddress()).getInt();
                    }
                }
            }
        } catch (Exception e) {
            // no interface
        }
        return 0;
    }

    /** The last known position as "latitude" and "longitude", or null when none is known. */
    public static Map<String, Double> getLocation(Context context) {
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            Location location = null;
            for (String provider : lm.getProviders(true)) {
                Location l = lm.getLastKnownLocation(provider);
                if (l != null && (location == null || l.getTime() > location.getTime())) {
                    location = l;
                }
            }
            if (location == null) {
                return null;
            }
            Map<String, Double> map = new HashMap<>();
            map.put("latitude", location.getLatitude());
            map.put("longitude", location.getLongitude());
            return map;
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isScreenOn(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isInteractive();
    }

    public static boolean isScreenCheckEnabled(Context context) {
        return prefs(context).getBoolean("screen_check", true);
    }

    public static boolean isCharging(Context context) {
        Intent battery = context.getApplicationContext().registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int status = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
    }

    /** Night runs from 23:00 to 7:00. */
    public static boolean isNightTime() {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        return hour >= 23 || hour < 7;
    }

    // ---- ids ----

    /** A device id was confirmed and stored. */
    public static boolean hasDeviceId(Context context) {
        return !TextUtils.isEmpty(getStoredDeviceId(context));
    }

    public static String getStoredDeviceId(Context context) {
        return prefs(context).getString("device_id", null);
    }

    public static void saveDeviceId(Context context, String deviceId) {
        prefs(context).edit().putString("device_id", deviceId).commit();
    }

    public static String createDeviceId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String seed = getImei(context) + androidId + Build.SERIAL + Build.MODEL;
        return UUID.nameUUIDFromBytes(seed.getBytes()).toString().replace("-", "")
                + UUID.randomUUID().toString().substring(0, 8);
    }

    /** The id that this device uses before one is stored; made once and kept. */
    public static String getLocalDeviceId(Context context) {
        SharedPreferences sp = prefs(context);
        String id = sp.getString("local_device_id", null);
        if (id == null) {
            id = createDeviceId(context);
            sp.edit().putString("local_device_id", id).commit();
        }
        return id;
    }

    public static String getDeviceId(Context context) {
        return hasDeviceId(context) ? getStoredDeviceId(context) : getLocalDeviceId(context);
    }

    /** The id that statistics events are related by. */
    public static String getRelateId(Context context) {
        return getDeviceId(context);
    }

    public static boolean isUniqueIdEnabled(Context context) {
        return TextUtils.isEmpty(getImei(context));
    }

    public static String getUniqueId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    // ---- saved state ----

    private static SharedPreferences appInfo(Context context) {
        return context.getSharedPreferences("save_ticket_info", Context.MODE_MULTI_PROCESS);
    }

    public static String getSavedAppId(Context context) {
        return appInfo(context).getString("client_appid", null);
    }

    public static String getSavedAppKey(Context context) {
        return appInfo(context).getString("client_appkey", null);
    }

    public static String getSavedPackageName(Context context) {
        return appInfo(context).getString("client_packname", null);
    }

    public static int getConnectFailCount(Context context) {
        return prefs(context).getInt("connect_fail_count", 0);
    }

    public static void addConnectFailCount(Context context) {
        prefs(context).edit().putInt("connect_fail_count", getConnectFailCount(context) + 1).commit();
    }

    public static void resetConnectFailCount(Context context) {
        prefs(context).edit().putInt("connect_fail_count", 0).commit();
    }

    public static boolean isPushEnabled(Context context) {
        return prefs(context).getBoolean("push_enabled", true);
    }

    public static boolean isPushConnected(Context context) {
        return NeoPushSocketManager.INSTANCE.isConnect();
    }

    public static boolean isWaitingForWifi(Context context) {
        return prefs(context).getBoolean("waiting_for_wifi", false);
    }

    public static void setWaitingForWifi(Context context, boolean waiting) {
        prefs(context).edit().putBoolean("waiting_for_wifi", waiting).commit();
    }

    public static long getLastUpdateCheckTime(Context context) {
        return prefs(context).getLong("update_check_time", 0);
    }

    public static void saveUpdateCheckTime(Context context) {
        prefs(context).edit().putLong("update_check_time", System.currentTimeMillis()).commit();
    }

    /** The device info is reported once a day. */
    public static boolean needReportDeviceInfo(Context context) {
        return System.currentTimeMillis() - prefs(context).getLong("device_info_time", 0) > 24 * 3600 * 1000L;
    }

    public static void markDeviceInfoReported(Context context) {
        prefs(context).edit().putLong("device_info_time", System.currentTimeMillis()).commit();
    }

    /** True once for each new version of this app. */
    public static boolean shouldReportAppVersion(Context context) {
        int version = getAppVersionCode(context, context.getPackageName());
        SharedPreferences sp = prefs(context);
        if (sp.getInt("reported_version", -1) == version) {
            return false;
        }
        sp.edit().putInt("reported_version", version).commit();
        return true;
    }

    // ---- extras and events ----

    /** A message's extra: a JSON object of strings; empty when absent or not JSON. */
    public static Map<String, String> parseExtra(String extra) {
        Map<String, String> map = new HashMap<>();
        if (TextUtils.isEmpty(extra)) {
            return map;
        }
        try {
            JSONObject json = new JSONObject(extra);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, json.optString(key));
            }
        } catch (Exception e) {
            PushLog.info("parseExtra not json: " + extra);
        }
        return map;
    }

    /** Hands a statistics event to the DataUploadService, with the bundle's fields and key = value. */
    public static void reportEvent(Context context, String event, String key, String value, Bundle bundle) {
        Intent intent = new Intent(event);
        intent.setClass(context.getApplicationContext(), DataUploadService.class);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        intent.putExtra(key, value);
        try {
            context.startService(intent);
        } catch (Exception e) {
            PushLog.error("reportEvent " + event + " failed: " + e);
        }
    }

    // ---- crash logs ----

    public static boolean isUploadCrashLog(Context context) {
        return prefs(context).getBoolean("upload_crash_log", false);
    }

    public static void setUploadCrashLog(Context context, boolean upload) {
        prefs(context).edit().putBoolean("upload_crash_log", upload).commit();
    }

    public static String getCrashInfo(Throwable ex) {
        StringWriter writer = new StringWriter();
        ex.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /** Writes the crash, with the properties, to a new file of the app's files folder. */
    public static void saveCrashInfo(Context context, String crashInfo, Properties properties) throws Exception {
        properties.setProperty("time", String.valueOf(System.currentTimeMillis()));
        properties.setProperty("model", getModel());
        properties.setProperty("software", getSoftwareVersion());
        properties.setProperty("stack", crashInfo);
        FileOutputStream out = context.openFileOutput(CRASH_PREFIX + System.currentTimeMillis() + ".log",
                Context.MODE_PRIVATE);
        try {
            properties.store(out, null);
        } finally {
            out.close();
        }
    }

    /** The crash log files, oldest first. */
    public static String[] getCrashLogFiles(Context context) {
        String[] names = context.getFilesDir().list((dir, name) -> name.startsWith(CRASH_PREFIX));
        if (names != null) {
            Arrays.sort(names);
        }
        return names;
    }

    /** One crash log upload at a time: the files are read and deleted by one upload only. */
    public static void startCrashLogUpload() {
        UPLOAD_LOCK.lock();
    }

    public static void finishCrashLogUpload() {
        unlock(UPLOAD_LOCK);
    }

    /** Reports each crash log as a statistics event; with delete set, the reported files go. */
    public static void uploadCrashLog(Context context, boolean delete) {
        String[] names = getCrashLogFiles(context);
        if (names == null) {
            return;
        }
        for (String name : names) {
            File file = new File(context.getFilesDir(), name);
            Properties properties = new Properties();
            try (java.io.FileInputStream in = new java.io.FileInputStream(file)) {
                properties.load(in);
            } catch (Exception e) {
                continue;
            }
            Bundle bundle = new Bundle();
            for (String key : properties.stringPropertyNames()) {
                bundle.putString("crash_" + key, properties.getProperty(key));
            }
            bundle.putString("relate_id", getRelateId(context));
            reportEvent(context, "push_crash_log", "count", "1", bundle);
            if (delete) {
                file.delete();
            }
        }
    }

    // ---- the push app's own registration ----

    /** The push app's own client id at the server: the registration id it keeps (null before it registers). */
    public static String getClientId() {
        return PushStore.getRegId(PushApplication.getAppContext());
    }

    /** The topics that the app registered with, a new list each call (empty before it registers). */
    public static List<String> getTopics(Context context) {
        LocalRecoder recoder = PushStore.getLocalRecoder(context);
        return recoder == null || recoder.getTopics() == null ? new ArrayList<String>()
                : new ArrayList<String>(recoder.getTopics());
    }

    /** The topic that every app is in: its package name. */
    public static String getDefaultTopic(Context context) {
        return context.getPackageName();
    }
}
