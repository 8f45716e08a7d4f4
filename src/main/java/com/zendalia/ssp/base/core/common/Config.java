/*
 * Holds SDK settings and device attributes as static state, and hands them out through getters
 * that fetch each value on first use and cache it. Most getters delegate to BuildInfo,
 * NetworkUtils or CuidManager only while the cached field is empty, null, 0 or -1, so a lookup
 * that keeps returning empty is retried on every call. initSdk records the app id, reloads the SDK
 * version from the ad-info preferences, initialises BuildInfo and then writes the current
 * environment's credentials into AppConstants. Because of that order, setEnvironment must run
 * before initSdk to change those credentials. getImei can fall back to identifiers gathered by a
 * DeviceIdCache, and getCuid builds a composite id on top of getImei.
 */
package com.zendalia.ssp.base.core.common;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.zendalia.ssp.base.AppConstants;
import com.zendalia.ssp.base.core.common.device.DeviceIdCache;
import com.zendalia.ssp.base.utils.BuildInfo;
import com.zendalia.ssp.base.utils.CuidManager;
import com.zendalia.ssp.base.utils.Logger;
import com.zendalia.ssp.base.utils.NetworkUtils;
import com.zendalia.ssp.base.utils.SdkUtils;
import com.zendalia.ssp.base.utils.UrlUtils;

import org.json.JSONObject;

public class Config {

    /**
     * Empty until initSdk stores the host's id.
     */
    public static String appId = "";
    /**
     * Built-in default; initSdk replaces it with the value stored under "sdk_version" in the
     * ad-info preferences, and setSdkVersion can override it afterwards.
     */
    public static String sdkVersion = "1.44.6";
    public static String sdkName = "SSP_SDK";
    public static String channelId = "1";
    public static String appReplaceLogo = "";
    private static String model;
    private static String packageName;
    private static int apiLevel;
    private static String manufacturer;
    private static String brand;
    private static String resolution;
    private static String osId;
    private static String countryCode = "";
    private static String imei;
    private static String encryptedImei;
    private static String cuid;
    private static String clientId;
    private static String mnc = "";
    private static String kernelVersion = "";
    private static String rom = "";
    private static String serialNumber;
    private static String screenSize;
    private static String uuid;
    private static String androidId;
    private static String deviceId;
    private static String osVersion;
    /**
     * -1 marks brightness and longitude as not yet read; if BuildInfo itself returns -1, the
     * getter asks again on the next call.
     */
    private static float brightness = -1;
    private static double longitude = -1;
    private static String operator;
    private static String mac;
    /**
     * -1 until first read, then 1 if BuildInfo reports the device as rooted and 0 otherwise.
     */
    private static int rooted = -1;
    private static String networkOperator;
    private static String carrierName;
    private static String wifiMac;

    private static String bluetoothMac;

    /**
     * One minute in milliseconds, 1000 times 60.
     */
    public static long timeoutMillis = 1000 * 60;

    public static int sdkFlags = 1862270976;

    /**
     * Defaults to ONLINE, so applyAppIds picks the online credentials unless setEnvironment is
     * called before initSdk.
     */
    private static NetEnvironment environment = NetEnvironment.ONLINE;


    /**
     * Shared identifier cache backed by a remote content provider, created with flags 1, which
     * makes a differing remote random id always replace the held one. getImei refreshes it only
     * when the direct IMEI lookup yields the fifteen-zero string.
     */
    private static DeviceIdCache oaidProvider = new DeviceIdCache(
            "content://cn.dradaria.provider.deviceid.dataid/oaid?mids=true",
            1);

    /**
     * Lazy getter: BuildInfo is asked only while the cached model is null or empty, and the same
     * pattern repeats in the getters below.
     */
    public static String getModel() {
        if (TextUtils.isEmpty(model)) {
            model = BuildInfo.getModel();
        }
        return model;
    }

    /**
     * Reads the package name from the SDK's application context and caches it for later calls.
     */
    public static String getPackageName2() {
        if (TextUtils.isEmpty(packageName)) {
            packageName = SdkUtils.getAppContext().getPackageName();
        }
        return packageName;
    }

    public static int getApiLevel() {
        // 0 means not yet read, so an API level reported as 0 would be fetched again on each call.
        if (apiLevel == 0) {
            apiLevel = BuildInfo.getApiLevel();
        }
        return apiLevel;
    }

    public static String getManufacturer() {
        if (TextUtils.isEmpty(manufacturer)) {
            manufacturer = BuildInfo.getManufacturer();
        }
        return manufacturer;
    }

    public static String getBrand() {
        if (TextUtils.isEmpty(brand)) {
            brand = BuildInfo.getBrand();
        }
        return brand;
    }

    public static String getResolution() {
        if (TextUtils.isEmpty(resolution)) {
            resolution = BuildInfo.getResolution();
        }
        return resolution;
    }

    public static String getOsId() {
        if (TextUtils.isEmpty(osId)) {
            osId = BuildInfo.getOsId();
        }
        return osId;
    }

    public static String getCountryCode() {
        if (TextUtils.isEmpty(countryCode)) {
            countryCode = BuildInfo.getCountryCode();
        }
        return countryCode;
    }

    /**
     * Derives the network code from the subscriber id, taking the characters at positions 3 and 4;
     * for example an id "460012345678901" gives "01". A null id, an id of 6 characters or fewer,
     * or a denied permission leaves mnc empty, so the telephony lookup repeats on the next call.
     */
    public static String getMnc() {
        if (TextUtils.isEmpty(mnc)) {
            TelephonyManager mTelephonyMgr = (TelephonyManager) SdkUtils.getAppContext().getSystemService(
                    Context.TELEPHONY_SERVICE);
            String operatorCode = null;
            // getSubscriberId throws SecurityException without the phone-state permission; it is
            // logged and treated as no id.
            try {
                operatorCode = mTelephonyMgr.getSubscriberId();
            } catch (SecurityException e) {
                e.printStackTrace();
            }
            if (operatorCode != null && operatorCode.length() > 6) {
                mnc = operatorCode.substring(3, 5);
            }
        }
        return mnc;
    }

    public static String getKernelVersion() {
        if (TextUtils.isEmpty(kernelVersion)) {
            kernelVersion = BuildInfo.getKernelVersion();
        }
        return kernelVersion;
    }

    public static String getRom() {
        if (TextUtils.isEmpty(rom)) {
            rom = BuildInfo.getRom();
        }
        return rom;
    }

    /**
     * Null or empty values are ignored, so a known IMEI cannot be cleared through this setter.
     */
    public static void setImei(String mimei) {
        if (!TextUtils.isEmpty(mimei)) {
            imei = mimei;
        }
    }

    /**
     * Resolves the IMEI once, first from NetworkUtils. If that returns the fifteen-zero string, it
     * refreshes oaidProvider from its stored and remote ids and takes the first non-empty entry of
     * the '|'-joined IMEI list. When that list is missing or has no non-empty entry, the
     * fifteen-zero string is kept; being non-empty, it is cached like any other result. A null or
     * empty result from NetworkUtils is not cached and is looked up again next time.
     */
    public static String getImei() {
        Logger.debug("getIMEI mImei:" + imei);
        if (TextUtils.isEmpty(imei)) {
            imei = NetworkUtils.getImei(3);
            Logger.debug("getIMEI mImei:" + imei);
            if ("000000000000000".equals(imei)) {
                // Passing true reloads the stored ids first, then merges ids from the remote
                // provider and from local collection.
                oaidProvider.refresh(SdkUtils.getAppContext(), true);
                // For one specific host package the cache key is cleared after the refresh; this
                // affects only later loads and saves by oaidProvider.
                if ("com.chaozh.iReaderNubia".equals(SdkUtils.getAppContext().getPackageName())) {
                    oaidProvider.setCacheKey(null);
                }
                String imeis = oaidProvider.getImeis();
                Logger.debug("getIMEI imeis:" + imeis);
                if (!TextUtils.isEmpty(imeis)) {
                    String result = imei;
                    // The separator is escaped because split takes a regular expression; a string
                    // of separators only, such as "|", splits to an empty array and takes the else
                    // branch.
                    String[] imeilist = imeis.split("\\|");
                    if (imeis != null && imeilist.length > 0) {
                        for (String string : imeilist) {
                            if (!TextUtils.isEmpty(string)) {
                                result = string;
                                break;
                            }
                        }
                        imei = result;
                        Logger.debug("getIMEI result mImei:" + imei);
                        if (TextUtils.isEmpty(imei)) {
                            imei = "000000000000000";
                        }
                    } else {
                        imei = "000000000000000";
                    }
                } else {
                    imei = "000000000000000";
                }
            }
        }
        return imei;
    }

    /**
     * Caches UrlUtils.encode of the IMEI; since getImei is consulted only while this cache is
     * empty, a later setImei does not change the encoded value.
     */
    public static String getEncryptedImei() {
        if (TextUtils.isEmpty(encryptedImei)) {
            encryptedImei = UrlUtils.encode(getImei());
        }
        return encryptedImei;
    }

    /**
     * Builds a composite id: 16 characters cut from CuidManager's id followed by the current
     * milliseconds with "000" appended, then the output of UrlUtils.encrypt given those 16
     * characters and the JSON text {"imei": ...}. For example, the id "abcdefghij" and time
     * 1234567890123 give the prefix "abcdefghij123456". If the JSON step or encryption throws,
     * cuid keeps its old null or empty value, that value is returned, and the next call tries
     * again.
     */
    public static String getCuid() {
        if (TextUtils.isEmpty(cuid)) {
            try {
                String uuid = CuidManager.getCuid();
                // For present-day clock values the suffix alone has 16 digits, so the cut below
                // cannot run past the end even when the id is empty.
                String time = System.currentTimeMillis() + "000";
                String cuidSub = (uuid + time).substring(0, 16); //截取前16位
                JSONObject jsonObject = new JSONObject();
                String mImei = Config.getImei();
                Logger.debug("cuid:" + uuid + ",imei:" + mImei + ",cuidSub:" + cuidSub);
                jsonObject.put("imei", mImei);
                String imeiEnc = UrlUtils.encrypt(cuidSub, jsonObject.toString());
                cuid = cuidSub + imeiEnc;
                Logger.debug("mImeiEnc:" + cuid + ",imeiEnc:" + imeiEnc + ",jsonObject:" + jsonObject.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return cuid;
    }

    public static String getClientId() {
        if (TextUtils.isEmpty(clientId)) {
            clientId = BuildInfo.getClientId();
        }
        return clientId;
    }

    @SuppressLint("NewApi")
    public static int getBatteryLevel() {
        int battery = 0;
        try {
            BatteryManager batteryManager = (BatteryManager) SdkUtils.getAppContext().getSystemService(
                    Context.BATTERY_SERVICE);
            battery = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Logger.debug("getBattery:" + battery);
        return battery;
    }

    @SuppressLint("NewApi")
    public static long getAvailMemory() {
        long availMem = 0;
        try {
            ActivityManager am = (ActivityManager) SdkUtils.getAppContext().getSystemService(
                    Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            availMem = mi.availMem;
        } catch (Exception e) {
            e.printStackTrace();
        }
        Logger.debug("getAvailMem:" + availMem);
        return availMem;
    }

    public static String getSerialNumber() {
        if (TextUtils.isEmpty(serialNumber)) {
            serialNumber = NetworkUtils.getSerialNumber();
        }
        return serialNumber;
    }

    public static String getScreenSize() {
        if (TextUtils.isEmpty(screenSize)) {
            screenSize = BuildInfo.getScreenSize();
        }
        return screenSize;
    }

    /**
     * Caches CuidManager's id unchanged, unlike getCuid, which adds a time-based prefix and the
     * encrypted IMEI.
     */
    public static String getUuid() {
        if (TextUtils.isEmpty(uuid)) {
            uuid = CuidManager.getCuid();
        }
        return uuid;
    }

    public static String getAndroidId() {
        if (TextUtils.isEmpty(androidId)) {
            androidId = BuildInfo.getAndroidId();
        }
        return androidId;
    }

    public static String getDeviceId() {
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = BuildInfo.getDeviceId();
        }
        return deviceId;
    }

    public static String getOsVersion() {
        if (TextUtils.isEmpty(osVersion)) {
            // Concatenating with "" turns BuildInfo's value into a string so it can be cached in
            // the String field.
            osVersion = "" + BuildInfo.getOsVersion();
        }
        return osVersion;
    }

    public static float getBrightness() {
        if (brightness == -1) {
            brightness = BuildInfo.getBrightness();
        }
        return brightness;
    }

    public static double getLongitude() {
        if (longitude == -1) {
            longitude = BuildInfo.getLongitude();
        }
        return longitude;
    }

    public static String getOperator() {
        if (TextUtils.isEmpty(operator)) {
            operator = BuildInfo.getOperator();
        }
        return operator;
    }

    public static String getMac() {
        if (TextUtils.isEmpty(mac)) {
            mac = BuildInfo.getMac();
        }
        return mac;
    }

    public static int getRooted() {
        if (rooted == -1) {
            rooted = BuildInfo.isRooted() ? 1 : 0;
        }
        return rooted;
    }

    public static String getNetworkOperator() {
        if (TextUtils.isEmpty(networkOperator)) {
            networkOperator = BuildInfo.getNetworkOperator();
        }
        return networkOperator;
    }

    public static String getCarrierName() {
        if (TextUtils.isEmpty(carrierName)) {
            carrierName = BuildInfo.getCarrierName();
        }
        return carrierName;
    }

    public static String getWifiMac() {
        if (TextUtils.isEmpty(wifiMac)) {
            wifiMac = BuildInfo.getWifiMac();
        }
        return wifiMac;
    }

    public static String getBluetoothMac() {
        if (TextUtils.isEmpty(bluetoothMac)) {
            bluetoothMac = BuildInfo.getBluetoothMac();
        }
        return bluetoothMac;
    }


    /**
     * Order matters: BuildInfo.init runs before credentials are applied, and applyAppIds reads the
     * environment as it stands now.
     */
    public static void initSdk(String appId) {
        Config.appId = appId;
        // A version persisted in preferences takes precedence; the literal is used only when
        // nothing is stored.
        sdkVersion = SdkUtils.getAdInfoPrefs().getString("sdk_version", "1.44.6");
        BuildInfo.init();

        applyAppIds();
    }

    /**
     * Copies the id, key and secret for the current environment into AppConstants; the default
     * branch repeats ONLINE, so any environment other than DEBUG gets the online set.
     */
    private static void applyAppIds() {
        switch (getEnvironment()) {
            case DEBUG:
                AppConstants.appId = "YOUR_DEBUG_APP_ID";
                AppConstants.appKey = "YOUR_DEBUG_APP_KEY";
                AppConstants.appSecret = "YOUR_DEBUG_APP_SECRET";
                break;
            case ONLINE:
                AppConstants.appId = "YOUR_APP_ID";
                AppConstants.appKey = "YOUR_APP_KEY";
                AppConstants.appSecret = "YOUR_APP_SECRET";
                break;
            default:
                AppConstants.appId = "YOUR_APP_ID";
                AppConstants.appKey = "YOUR_APP_KEY";
                AppConstants.appSecret = "YOUR_APP_SECRET";
                break;
        }
    }

    public static void setAppReplaceLogo(String logo) {
        appReplaceLogo = logo;
    }

    public static void setSdkVersion(String version) {
        sdkVersion = version;
    }

    public static NetEnvironment getEnvironment() {
        return environment;
    }

    /**
     * Takes effect on credentials only at the next initSdk, because applyAppIds is called only
     * from there.
     */
    public static void setEnvironment(NetEnvironment environment) {
        Config.environment = environment;
    }

    /**
     * Selects which credential set applyAppIds writes into AppConstants.
     */
    public static enum NetEnvironment {
        DEBUG,
        ONLINE
    }
}
