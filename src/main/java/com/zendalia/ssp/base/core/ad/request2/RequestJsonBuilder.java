/*
 * Turns an AdRequestParams into the JSON body of an ad request. buildRequestJson creates a private
 * builder whose nested info objects capture app, device, slot, network, location, search, session
 * and extension values as they are constructed; toJson then writes them as sections in a fixed
 * order. Every section but extend is always written, and extend appears only when extra data was
 * supplied. A JSON error stops writing and returns whatever was built.
 */
package com.zendalia.ssp.base.core.ad.request2;

import android.text.TextUtils;

import com.zendalia.ssp.base.core.common.Config;
import com.zendalia.ssp.base.utils.BuildInfo;
import com.zendalia.ssp.base.utils.Logger;
import com.zendalia.ssp.base.utils.NetworkUtils;
import com.zendalia.ssp.base.utils.SdkUtils;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class RequestJsonBuilder {

    /**
     * Same protocol version string that ErrorJsonBuilder sends.
     */
    private String apiVersion = "1.3.2";
    private AppInfo appInfo;
    private DeviceInfo deviceInfo;
    private AdSlotInfo adSlotInfo;
    private LocationInfo locationInfo;
    private NetworkInfo2 networkInfo;
    private SearchInfo searchInfo;
    private AdGroupInfo adGroupInfo;
    private ExtendInfo extendInfo;

    /**
     * Each nested info object reads its device, network or location values while it is
     * constructed, so one builder is a snapshot of state at request time.
     */
    private RequestJsonBuilder(AdRequestParams params) {
        appInfo = new AppInfo(params.appId, params.channelId);
        deviceInfo = new DeviceInfo();
        adSlotInfo = new AdSlotInfo(params.slotId, params.sizeArray);
        locationInfo = new LocationInfo();
        networkInfo = new NetworkInfo2();
        searchInfo = new SearchInfo(params.keyword);
        adGroupInfo = new AdGroupInfo(params.userAgent);
        extendInfo = new ExtendInfo(params.extras, params.extraJson);
    }

    /**
     * One fresh builder per call, so each request reflects the device and network state at the
     * moment of the call.
     */
    public static String buildRequestJson(AdRequestParams params) {
        return toJson(new RequestJsonBuilder(params));
    }

    /**
     * Sections go under api_version in the order app, device, adslot, network, gps, search,
     * adGroup, extend. Only JSONException is caught here, and it ends writing, so later sections
     * are then missing.
     */
    private static String toJson(RequestJsonBuilder requestJsonBuilder) {
        JSONStringer jsonStringer = new JSONStringer();
        try {
            jsonStringer.object();

            jsonStringer.key("api_version").value(requestJsonBuilder.apiVersion);

            // These section checks pass for any builder made by the constructor; only extend has a
            // further condition.
            if (requestJsonBuilder.appInfo != null) {
                AppInfo appInfo = requestJsonBuilder.appInfo;
                Logger.debug("request ad app id:" + appInfo.appId);
                jsonStringer.key("app");
                jsonStringer.object();
                jsonStringer.key("app_id").value(appInfo.appId);
                jsonStringer.key("channel_id").value(appInfo.channelId);
                jsonStringer.key("app_version").value(appInfo.appVersion);
                jsonStringer.key("package_name").value(appInfo.packageName);
                jsonStringer.endObject();
                Logger.info("request app.app_id=" + appInfo.appId);
            }

            if (requestJsonBuilder.deviceInfo != null) {
                DeviceInfo deviceInfo = requestJsonBuilder.deviceInfo;
                jsonStringer.key("device");
                jsonStringer.object();
                jsonStringer.key("device_type").value(deviceInfo.deviceType);
                jsonStringer.key("os_type").value(deviceInfo.osType);
                jsonStringer.key("os_version").value(deviceInfo.osVersion);
                jsonStringer.key("vendor").value(deviceInfo.vendor);
                jsonStringer.key("model").value(deviceInfo.model);
                jsonStringer.key("android_id").value(deviceInfo.androidId);
                jsonStringer.key("imei_md5").value(deviceInfo.imeiMd5);
                jsonStringer.key("imei").value(deviceInfo.imei);
                jsonStringer.key("mac").value(deviceInfo.mac);
                jsonStringer.key("w").value(deviceInfo.width);
                jsonStringer.key("h").value(deviceInfo.height);
                jsonStringer.key("dpi").value(deviceInfo.dpi);
                // The user agent is read here from SDK preferences under UA_KEY, unencoded;
                // AdRequestParams.userAgent is written as adGroup.session_id instead.
                String ua = SdkUtils.getAdInfoPrefs().getString("UA_KEY", "");
                jsonStringer.key("ua").value(ua);
                jsonStringer.key("por").value(deviceInfo.portrait);
                jsonStringer.key("language").value(deviceInfo.language);
                jsonStringer.key("rp").value(deviceInfo.resolution);
                jsonStringer.key("isroot").value(deviceInfo.rooted);
                jsonStringer.key("btmac").value(deviceInfo.bluetoothMac);
                jsonStringer.key("pdunid").value(deviceInfo.pdUnionId);
                jsonStringer.key("cputy").value(deviceInfo.cpuType);
                jsonStringer.key("cpusn").value(deviceInfo.cpuSerial);
                jsonStringer.key("imsi").value(deviceInfo.imsi);
                jsonStringer.key("battery").value(deviceInfo.battery);
                jsonStringer.key("avail_memory").value(deviceInfo.availMemory);
                jsonStringer.endObject();
                Logger.debug("request device.w:" + deviceInfo.width + ",device.h:" + deviceInfo.height);
            }

            if (requestJsonBuilder.adSlotInfo != null) {
                AdSlotInfo adSlotInfo = requestJsonBuilder.adSlotInfo;
                Logger.debug("request ad adslot id :" + adSlotInfo.slotId);
                jsonStringer.key("adslot");
                jsonStringer.object();
                jsonStringer.key("adslot_id").value(adSlotInfo.slotId);
                jsonStringer.key("adslot_w").value(adSlotInfo.width);
                jsonStringer.key("adslot_h").value(adSlotInfo.height);
                jsonStringer.endObject();
                Logger.info("request adSlot.adSlotId=" + adSlotInfo.slotId + ",adSlot.adSlotW:" + adSlotInfo.width
                        + ",adSlot.adSlotH:" + adSlotInfo.height);
            }

            if (requestJsonBuilder.networkInfo != null) {
                NetworkInfo2 networkInfo = requestJsonBuilder.networkInfo;
                jsonStringer.key("network");
                jsonStringer.object();
                jsonStringer.key("ip").value(networkInfo.ip);
                jsonStringer.key("connect_type").value(networkInfo.connectType);
                jsonStringer.key("carrier").value(networkInfo.carrier);
                jsonStringer.key("cellular_id").value(networkInfo.cellularId);
                jsonStringer.key("lac").value(networkInfo.lac);
                jsonStringer.key("mcc").value(networkInfo.mcc);
                jsonStringer.key("bss_id").value(networkInfo.bssId);
                jsonStringer.key("netwk_id").value(networkInfo.netwkId);
                jsonStringer.key("ssid").value(networkInfo.ssid);
                jsonStringer.key("lksd").value(networkInfo.lastKnownSignal);
                jsonStringer.key("rssi").value(networkInfo.rssi);
                jsonStringer.key("roaming").value(networkInfo.roaming);
                // JSONStringer needs a value after each key, so appendStbif must write exactly one
                // value, object or array to keep the output balanced.
                jsonStringer.key("stbif");
                NetworkUtils.appendStbif(jsonStringer);
                jsonStringer.endObject();
            }

            if (requestJsonBuilder.locationInfo != null) {
                LocationInfo locationInfo = requestJsonBuilder.locationInfo;
                jsonStringer.key("gps");
                jsonStringer.object();
                jsonStringer.key("coordinate_type").value(locationInfo.coordinateType);
                // coordinates must hold at least two entries: index 0 is written as lon and index
                // 1 as lat.
                jsonStringer.key("lon").value(locationInfo.coordinates[0]);
                jsonStringer.key("lat").value(locationInfo.coordinates[1]);
                jsonStringer.key("timestamp").value(locationInfo.timestamp);
                jsonStringer.endObject();
            }

            if (requestJsonBuilder.searchInfo != null) {
                SearchInfo searchInfo = requestJsonBuilder.searchInfo;
                jsonStringer.key("search");
                jsonStringer.object();
                jsonStringer.key("keyword").value(searchInfo.keyword);
                jsonStringer.endObject();
            }

            if (requestJsonBuilder.adGroupInfo != null) {
                AdGroupInfo adGroupInfo = requestJsonBuilder.adGroupInfo;
                jsonStringer.key("adGroup");
                jsonStringer.object();
                jsonStringer.key("session_id").value(adGroupInfo.sessionId);
                jsonStringer.endObject();
            }

            // extras takes precedence and extraJson is parsed only when extras is null; no extend
            // section is written when extras is null and extraJson is null or empty. Example:
            // extras null and extraJson {"k":1} write extend as {"k":1}.
            if (requestJsonBuilder.extendInfo != null) {
                ExtendInfo extendInfo = requestJsonBuilder.extendInfo;
                Map<String, Object> extendInfoMap = extendInfo.extras;
                if (extendInfoMap != null) {
                    jsonStringer.key("extend");
                    jsonStringer.object();
                    Set<String> keySet = extendInfoMap.keySet();
                    // Keys follow the map's own iteration order, and each value is handed to the
                    // stringer as is.
                    for (String key : keySet) {
                        Object value = extendInfoMap.get(key);
                        jsonStringer.key(key).value(value);
                    }
                    jsonStringer.endObject();
                } else if (!TextUtils.isEmpty(extendInfo.extraJson)) {
                    jsonStringer.key("extend");
                    jsonStringer.object();
                    String json = extendInfo.extraJson;
                    // Failures while parsing or copying are caught here, so endObject below still
                    // closes extend: invalid extraJson yields an empty or partly filled extend
                    // instead of ending the request.
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        if (jsonObject != null) {
                            Iterator<String> it2 = jsonObject.keys();
                            while (it2.hasNext()) {
                                String key = it2.next();
                                Object value = jsonObject.get(key);
                                jsonStringer.key(key).value(value);
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    jsonStringer.endObject();
                }
            }

            jsonStringer.endObject();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonStringer.toString();
    }

    /**
     * app_id falls back to Config.appId when the caller's appId is null or empty. packageName
     * takes the caller's channelId when one is given and Config.getPackageName2() otherwise, while
     * channelId comes from Config.channelId and appVersion from Config.getModel().
     */
    private static class AppInfo {

        private String appId;
        private String channelId;
        private String appVersion;
        private String packageName;

        AppInfo(String appId, String channelId) {
            if (TextUtils.isEmpty(appId)) this.appId = Config.appId;
            else this.appId = appId;
            if (TextUtils.isEmpty(channelId)) this.packageName = Config.getPackageName2();
            else this.packageName = channelId;
            this.channelId = Config.channelId;
            this.appVersion = Config.getModel();
        }
    }

    /**
     * Field initializers call their Config and SdkUtils getters before the constructor body fills
     * width and height from SdkUtils.getScreenSize(false), index 0 then index 1.
     */
    private static class DeviceInfo {

        private int deviceType = Config.getApiLevel();
        private String osType = "Android";
        private String osVersion = Config.getManufacturer();
        private String vendor = Config.getBrand();
        private String model = Config.getResolution();
        private String androidId = Config.getOsId();
        private String imei = Config.getImei();
        private String imeiMd5 = Config.getEncryptedImei();
        private String mac = Config.getSerialNumber();
        private int width;
        private int height;
        private double dpi = Config.getLongitude();
        /**
         * 0 when SdkUtils.isPortrait() is true, 1 otherwise.
         */
        private int portrait = SdkUtils.isPortrait() ? 0 : 1;
        private String language = Config.getOperator();
        private String resolution = Config.getMac();
        private int rooted = Config.getRooted();
        private String bluetoothMac = Config.getNetworkOperator();
        private String pdUnionId = Config.getCarrierName();
        private String cpuType = Config.getWifiMac();
        private String cpuSerial = Config.getBluetoothMac();
        private String imsi = Config.getClientId();
        private int battery = Config.getBatteryLevel();
        private long availMemory = Config.getAvailMemory();

        DeviceInfo() {
            int[] sizes = SdkUtils.getScreenSize(false);
            this.width = sizes[0];
            this.height = sizes[1];
        }
    }

/**
 * When sizeArray is null or empty, width and height stay 0; otherwise its first two entries become
 * the slot width and height.
 */
private static class AdSlotInfo {

    private String slotId;
    private int width;
    private int height;

    AdSlotInfo(String slotId, int[] sizeArray) {
        this.slotId = slotId;
        if (sizeArray != null && sizeArray.length != 0) {
            this.width = sizeArray[0];
            this.height = sizeArray[1];
        }
    }
}

/**
 * Holds the value written as session_id; the builder passes AdRequestParams.userAgent into it.
 */
private static class AdGroupInfo {

    private String sessionId;

    AdGroupInfo(String sessionId) {
        this.sessionId = sessionId;
    }
}

/**
 * Keeps both forms of extra data; toJson decides which one is written.
 */
private static class ExtendInfo {

    private Map<String, Object> extras;
    private String extraJson;

    ExtendInfo(Map<String, Object> extras, String extraJson) {
        this.extras = extras;
        this.extraJson = extraJson;
    }
}

/**
 * coordinateType is fixed at 1, and coordinates and timestamp are read when the builder is
 * created, the timestamp in epoch milliseconds.
 */
private static class LocationInfo {

    private int coordinateType = 1;
    private double[] coordinates = BuildInfo.getLocation();
    private long timestamp = System.currentTimeMillis();
}

/**
 * The empty-string initializer is always overwritten by the constructor argument, even when that
 * argument is null.
 */
private static class SearchInfo {

    private String keyword = "";

    SearchInfo(String keyword) {
        this.keyword = keyword;
    }
}

/**
 * Every value is read once in the constructor from NetworkUtils or BuildInfo.
 */
private static class NetworkInfo2 {

    private String ip;
    private int connectType;
    private int carrier;
    private String cellularId;
    private String lac;
    private String mcc;
    private String bssId;
    private String netwkId;
    private String ssid;
    private int lastKnownSignal;
    private int rssi;
    private int roaming;

    private NetworkInfo2() {
        ip = NetworkUtils.getIpAddress(true);
        connectType = NetworkUtils.getConnectType();
        // Negative connect types are raised to 0, so a -1 from getConnectType is sent as 0.
        connectType = Math.max(0, connectType);

        carrier = BuildInfo.getCarrier();
        cellularId = BuildInfo.getCellularId();
        lac = BuildInfo.getLac();
        mcc = BuildInfo.getMcc();
        bssId = BuildInfo.getBssId();

        netwkId = NetworkUtils.getNetworkId();
        ssid = NetworkUtils.getSsid();
        lastKnownSignal = NetworkUtils.getLastKnownSignal();
        rssi = NetworkUtils.getRssi();
        roaming = NetworkUtils.getRoaming();
    }
}
}
