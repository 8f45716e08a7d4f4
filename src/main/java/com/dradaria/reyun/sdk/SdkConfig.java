package com.dradaria.reyun.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.TextUtils;

import com.dradaria.reyun.utils.AppUtils;
import com.dradaria.reyun.utils.crypto.CryptoUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 热云Android SDK - 配置与事件记录: the SDK's state (ids, server time, policies and data flags saved
 * in preferences) and the tracking calls, which build event JSON and hand it to the dispatcher made
 * by CallbackFactory. Service URLs are read from the system property {@code reyun.api.base}, by
 * default on this machine.
 *
 * <p>Data flags: 1 whitelist, 2 sdk upload, 4 cc upload, 8 audit. Post policies: 1 wifi only,
 * 2 realtime, 4 at startup, 8 batch, 16 interval, 32 at quit, 64 develop.
 */
public class SdkConfig {
    private static final String PREFS = "reyun_sdk";

    private static SdkConfig instance;
    private static ReYunSDK.Environment environment = ReYunSDK.Environment.Release;
    private static int dataFlags = 2 | 4 | 8;
    private static int postPolicies = 2;

    String encryptKey;
    long sessionTime;

    private Context context;
    private String appId;
    private String appKey;
    private String channel;
    private String pushId;
    private String deviceId = "";
    private boolean initialized;
    private boolean enabled = true;
    private boolean uploadEnabled = true;
    private boolean customEnabled = true;
    private boolean directReport = true;
    private String userId;
    private long serverTime;
    private long elapsedTime;
    private long cacheTime;
    private int postBatchCount = 50;
    private int postInterval = 90;
    private List<String> disabledEvents = new ArrayList<String>();
    private EventDispatcher dispatcher;
    private final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
    private final ExecutorService postExecutor = Executors.newSingleThreadExecutor();

    public static synchronized SdkConfig getInstance() {
        if (instance == null) {
            instance = new SdkConfig();
        }
        return instance;
    }

    /**
     * 事件记录与上报的入口, 即 SDK 实例本身.
     */
    public static SdkConfig getScheduler() {
        return getInstance();
    }

    public static void setEnvironment(ReYunSDK.Environment env) {
        environment = env;
    }

    /**
     * Flag 64 (log and print errors) is on in every environment but Release.
     */
    public static boolean isEnabled(int flag) {
        return flag == 64 && environment != ReYunSDK.Environment.Release;
    }

    public static boolean isDebugFlagSet(int flag) {
        return isEnabled(flag);
    }

    public static synchronized void addDataFlag(int flag) {
        dataFlags |= flag;
    }

    public static synchronized boolean hasDataFlag(int flag) {
        return (dataFlags & flag) != 0;
    }

    public static synchronized void clearDataFlags() {
        dataFlags = 0;
    }

    public static synchronized void addPostPolicy(int policy) {
        postPolicies |= policy;
    }

    /**
     * @return 是否设置了 policy 中的任一位
     */
    public static synchronized boolean hasPostPolicy(int policy) {
        return (postPolicies & policy) != 0;
    }

    public static synchronized void clearPostPolicies() {
        postPolicies = 0;
    }

    public static synchronized void savePolicies(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putInt("data_flags", dataFlags).putInt("post_policies", postPolicies).apply();
    }

    /**
     * 初始化: keeps the ids, restores the saved policies, then fetches the server time and the
     * policies and records the startup event.
     */
    public synchronized void init(Context context, String appId, String appKey, String channel,
                                  ReYunSDK.EventSwitch sdkSwitch, ReYunSDK.EventSwitch customSwitch, String pushId) {
        this.context = context.getApplicationContext();
        this.appId = appId;
        this.appKey = appKey;
        this.channel = channel;
        this.pushId = pushId;
        this.customEnabled = customSwitch == ReYunSDK.EventSwitch.On;
        this.enabled = sdkSwitch == ReYunSDK.EventSwitch.On;
        SharedPreferences prefs = prefs();
        synchronized (SdkConfig.class) {
            dataFlags = prefs.getInt("data_flags", dataFlags);
            postPolicies = prefs.getInt("post_policies", postPolicies);
        }
        deviceId = AppUtils.getUuid(this.context);
        if (dispatcher == null) {
            dispatcher = CallbackFactory.create(this);
        }
        boolean first = !initialized;
        initialized = true;
        if (first) {
            dispatch("fetchtime", null);
            dispatch("fetchpolicy", null);
            trackEvent("startup");
        }
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private void dispatch(final String name, final JSONObject data) {
        if (dispatcher == null) {
            return;
        }
        ioExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    dispatcher.dispatch(name, data);
                } catch (Exception e) {
                    AppUtils.printException(e);
                }
            }
        });
    }

    public void stop() {
        if (dispatcher != null) {
            dispatcher.stop();
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Records an event unless the SDK is disabled, not initialised or the server turned the event
     * off; "when" is the server time.
     */
    public void trackEvent(String eventName, String category, String value, String accountId, Map<String, Object> params) {
        if (!initialized || !enabled || disabledEvents.contains(eventName)) {
            return;
        }
        try {
            JSONObject event = new JSONObject();
            event.put("what", eventName);
            event.put("appid", appKey);
            event.put("deviceid", deviceId);
            event.put("channelid", channel);
            event.put("when", getServerTime());
            if (category != null) {
                event.put("category", category);
            }
            if (value != null) {
                event.put("value", value);
            }
            if (TextUtils.isEmpty(accountId)) {
                accountId = userId;
            }
            if (!TextUtils.isEmpty(accountId)) {
                event.put("who", accountId);
            }
            if (params != null && !params.isEmpty()) {
                event.put("context", new JSONObject(params));
            }
            dispatch(eventName, event);
        } catch (JSONException e) {
            AppUtils.printException(e);
        }
    }

    public void trackEvent(String eventName) {
        trackEvent(eventName, null, null, null, null);
    }

    public void trackEventWithData(String eventName, Map<String, Object> params) {
        trackEvent(eventName, null, null, null, params);
    }

    public void trackSessionStart(String userId) {
        sessionTime = getServerTime();
        trackEvent("session", "start", null, userId, null);
    }

    public void trackSessionEnd(String userId) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("duration", Math.max(0, getServerTime() - sessionTime) / 1000);
        trackEvent("session", "end", null, userId, params);
    }

    public void trackCustomEvent(String userId, String category, String action, Map<String, Object> params) {
        if (customEnabled) {
            trackEvent("event", category, action, userId, params);
        }
    }

    /**
     * 记录注册或登录的用户账号.
     */
    public void recordEvent(String userAccount) {
        trackEvent("loggedin", null, null, userAccount, null);
    }

    public void trackPayment(String iapId, long price, long currencyAmount) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("iap", iapId);
        params.put("price", price);
        params.put("amount", currencyAmount);
        trackEvent("payment", null, null, null, params);
    }

    /**
     * 请求参数 (表单): the SDK's ids, the given params and, when not null, data.
     */
    public String buildRequestParams(HashMap<String, String> params, String data) {
        Map<String, String> all = new HashMap<String, String>();
        all.put("app_id", String.valueOf(appId));
        all.put("app_key", String.valueOf(appKey));
        all.put("device_id", String.valueOf(deviceId));
        all.put("channel", String.valueOf(channel));
        if (params != null) {
            all.putAll(params);
        }
        if (data != null) {
            all.put("data", data);
        }
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : all.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(entry.getKey()).append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            AppUtils.printException(e);
        }
        return sb.toString();
    }

    public String getUrl(String name) {
        String base = System.getProperty("reyun.api.base", "http://127.0.0.1:8093/");
        return (base.endsWith("/") ? base : base + "/") + name;
    }

    /**
     * @return 服务器时间: the last server time plus the time elapsed since, or the local clock
     * before any answer
     */
    public long getServerTime() {
        if (serverTime == 0) {
            return System.currentTimeMillis();
        }
        return serverTime + (SystemClock.elapsedRealtime() - elapsedTime);
    }

    public void setServerTime(long serverTime) {
        this.serverTime = serverTime;
    }

    public void setElapsedTime(long elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    public void setCacheTime(long seconds) {
        cacheTime = seconds;
    }

    public void setDisabledEvents(List<String> names) {
        disabledEvents = names;
    }

    public void setPostBatchCount(int count) {
        postBatchCount = count;
    }

    public int getPostBatchCount() {
        return postBatchCount;
    }

    public void setPostInterval(int seconds) {
        postInterval = seconds;
    }

    public int getPostInterval() {
        return postInterval;
    }

    public int getPostLimit() {
        return postBatchCount;
    }

    public void setUploadEnabled(boolean enabled) {
        uploadEnabled = enabled;
    }

    /**
     * Requests are made while the SDK and uploading are both on.
     */
    public boolean isNetworkAllowed() {
        return enabled && uploadEnabled;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Direct report (the default) hands events to the device's analytics service; otherwise the
     * SDK posts them in batches itself.
     */
    public boolean isDirectReport() {
        return directReport;
    }

    public void setDirectReport(boolean directReport) {
        this.directReport = directReport;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Payloads are encrypted once the server has sent a public key.
     */
    public boolean isEncryptEnabled() {
        return !TextUtils.isEmpty(CryptoUtils.getCachedString());
    }

    public boolean isCustomEnabled() {
        return customEnabled;
    }

    public boolean isSdkEnabled() {
        return hasDataFlag(2);
    }

    public boolean isCcEnabled() {
        return hasDataFlag(4);
    }

    public boolean isAuditEnabled() {
        return hasDataFlag(8);
    }

    public Context getContext() {
        return context;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getPermission() {
        return "android.permission.READ_PHONE_STATE";
    }

    public int getEventCount() {
        return prefs().getInt("event_count", 0);
    }

    public void saveEventCount(int count) {
        prefs().edit().putInt("event_count", count).apply();
    }

    /**
     * Called after the batch sent at quit is done; nothing is left to post.
     */
    public void notifyBatchDone() {
        AppUtils.logInfo("ReYunSDK", "batch at quit done");
    }

    public ExecutorService getIoExecutor() {
        return ioExecutor;
    }

    public ExecutorService getPostExecutor() {
        return postExecutor;
    }
}
