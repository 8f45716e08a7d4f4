/*
 * Static entry point of the ad SDK, with nearly every public method first checking isInitialized,
 * which needs both an app context from SdkUtils and a non-empty Config.appId. When the check
 * fails, these methods do nothing or return null. init records the environment, user id, logo and
 * invoke type on the calling thread. It then hands the pull timer, wifi helper, download receiver
 * and upgrade check to TaskScheduler2. The parse methods turn server JSON into CacheEntry objects:
 * parseAdList checks error_code, pushes server settings into shared statics and preferences, then
 * runs parseAdData on each ad node to fill an AdData and its tracking URL table. The callback and
 * image helper are process-wide static fields, so the last setter wins.
 */
package com.zendalia.ssp.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.SparseArray;

import com.welvilio.agent.android.instrumentation.Instrumented;
import com.welvilio.agent.android.instrumentation.JSONObjectInstrumentation;
import com.zendalia.ssp.base.connect.PreConnector;
import com.zendalia.ssp.base.core.common.Config;
import com.zendalia.ssp.base.core.download.UpgradeChecker;
import com.zendalia.ssp.base.core.download.receiver.DownloadReceiver;
import com.zendalia.ssp.base.core.lockscreen.cache.CacheEntry;
import com.zendalia.ssp.base.core.lockscreen.cache.CachedAd;
import com.zendalia.ssp.base.core.external.ad.AdParser;
import com.zendalia.ssp.base.core.crash.CrashHandler;
import com.zendalia.ssp.base.core.frame.callback.ImageLoadCallback;
import com.zendalia.ssp.base.core.frame.callback.SdkCallback;
import com.zendalia.ssp.base.core.host.HostMappingManager;
import com.zendalia.ssp.base.core.frame.schedule.TaskScheduler2;
import com.zendalia.ssp.base.core.net.request.RequestParams;
import com.zendalia.ssp.base.core.ad.request2.AdData;
import com.zendalia.ssp.base.core.net.wifi.WifiHelper;
import com.zendalia.ssp.base.core.ad.request.AdCache;
import com.zendalia.ssp.base.core.track.TrackManager;
import com.zendalia.ssp.base.core.pull.timer.PullTimer;
import com.zendalia.ssp.base.utils.JsonUtils;
import com.zendalia.ssp.base.utils.Logger;
import com.zendalia.ssp.base.utils.SdkUtils;
import com.zendalia.ssp.sdk.ad.AdHelper;
import com.zendalia.ssp.sdk.ad.AdSlot;
import com.zendalia.ssp.sdk.ad.InterstitialAd;
import com.zendalia.ssp.sdk.ad.NativeAd;
import com.zendalia.ssp.sdk.callback.ActivityClosedCallback;
import com.zendalia.ssp.sdk.callback.AdCallback;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 广告管理类，提供SDK对外的接口
 * 
 */
@Instrumented
public final class AdManager {
    /**
     * Stages an integrator reports for a NativeAd through updateAppState.
     */
    public enum AppDownloadState {
        APP_SHOW, // 一个应用的展示
        APP_START_DOWNLOAD, // 应用开始下载
        APP_DOWNLOAD_COMPLETE, // 应用下载完成
        APP_INSTALL_COMPLETE, // 应用安装进度，安装完成
    }

    // 管理类持有的回调类
    static SdkCallback callback;

    // 广告页分享点击的回调
    private static ImageLoadCallback frameHelper;

    /**
     * The static field keeps the passed helper reachable until it is replaced or set to null.
     */
    public static void setFrameHelper(ImageLoadCallback helper) {
        frameHelper = helper;
    }

    public static ImageLoadCallback getFrameHelper() {
        return frameHelper;
    }

    /**
     * 启动后台任务: upload of stored crash logs, host mapping, the download receiver, stored
     * trackers and the module update check.
     */
    public static void startBackgroundTasks(Context context) {
        CrashHandler.getInstance().reportCrashes();
        HostMappingManager.getInstance().refresh();
        // initInBackground makes the same register and upgrade-check calls, so running
        // startBackgroundTasks after init repeats them.
        DownloadReceiver.register(context.getApplicationContext());
        TrackManager.getInstance().flush();
        // The WeakReference means this call does not itself keep the Context strongly reachable
        // while the check runs.
        UpgradeChecker.check(new WeakReference<Context>(context));
    }

    /**
     * 
     * 注册回调类
     * 
     * @param callBack
     *            新的回调类
     */
    public static void setCallback(final SdkCallback callBack) {
        // Plain static write with no synchronization; the last caller's callback replaces any
        // earlier one.
        callback = callBack;
    }

    /**
     * 
     * 获取当前的回调类
     * 
     * @return 当前的回调类
     */
    public static SdkCallback getCallback() {
        return callback;
    }

    /**
     * 
     * 此接口用于初始化SDK基础信息
     * 
     * @param context
     *            上下文
     * @param userId
     *            用户id或设备号
     * @param isDebug
     *            是调试状态还是上线运营状态，是true为调试状态，否为上线状态
     * @return 始终为true
     */
    public static boolean init(final Context context, final String userId,
            final boolean isDebug) {
        // Passes an empty logo and invokeType 2, and returns true even when the delegate returns
        // false for a null context or empty userId.
        init(context, userId, isDebug, "", 2);
        return true;
    }

    /**
     * 
     * 此接口用于初始化SDK基础信息
     * 
     * @param context
     *            上下文
     * @param userId
     *            用户id或设备号
     * @param isDebug
     *            是调试状态还是上线运营状态， 是true为调试状态，否为上线状态
     * @param appReplaceLogo
     *            app标识属性
     * @param invokeType
     *            sdk调用入口区分
     * @return true：sdk初始化已顺利启动，false：sdk初始化没能启动，可能是参数为空
     */
    public static boolean init(final Context context, final String userId,
            final boolean isDebug, String appReplaceLogo, int invokeType) {
        // Rejects before any global state is touched, so a bad call leaves a later valid init
        // unaffected.
        if (null == context || TextUtils.isEmpty(userId)) {
            return false;
        }
        // Once initialized, later calls return at once, so a different debug flag, logo or
        // invokeType passed afterwards is ignored.
        if (isInitialized()) {
            return true;
        }

        // Set first, so anything that reads the environment later, such as a ReportUrls
        // constructed afterwards, sees DEBUG or ONLINE.
        if (isDebug) {
            Config.setEnvironment(Config.NetEnvironment.DEBUG);
        } else {
            Config.setEnvironment(Config.NetEnvironment.ONLINE);
        }
        SdkUtils.init(context, isDebug);
        // 替换渠道标识
        Config.initSdk(userId);
        Config.setAppReplaceLogo(appReplaceLogo);
        RequestParams.getInstance().invokeType = invokeType;

        // The slow setup runs on the scheduler, so true here only means setup was started; the
        // pull timer and wifi helper may not be running yet when init returns.
        TaskScheduler2.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                initInBackground(context);
            }
        });
        return true;
    }

    /**
     * 
     * 预先连接服务器
     * 
     * @param context
     */
    public static void preConnect(final Context context) {
        // Runs off the calling thread; the runnable holds the passed context until it executes.
        TaskScheduler2.getInstance().execute(new Runnable() {

            @Override
            public void run() {
                // prepare runs before connect on the same task, and both fetch PreConnector with
                // the application context rather than the caller's context.
                PreConnector.get(context.getApplicationContext()).prepare();
                PreConnector.get(context.getApplicationContext()).connect();
            }
        });
    }

    /**
     * SDK初始化的时候需要执行的比较耗时的操作：初始化数据拉取定时器、初始化wifi、注册下载广播、检查本地升级
     * 
     * @param context
     *            ：上下文
     */
    private static void initInBackground(final Context context) {
        // 数据拉取定时器初始化
        PullTimer.getInstance().start();
        // 初始化wifi
        WifiHelper.getInstance().init();

        // Same receiver registration and upgrade check as startBackgroundTasks.
        DownloadReceiver.register(context.getApplicationContext());
        // 条件判断执行本地升级逻辑
        UpgradeChecker
                .check(new WeakReference<Context>(context));
    }

    /**
     * 本地 控制 检测方法
     * 
     * @param activity
     * @param adk
     */
    public static void checkLocal(final Activity activity, final AdSlot adk) {
        // When not initialized the check is skipped silently, with no log beyond the one
        // isInitialized writes.
        if (isInitialized()) {
            AdHelper.check(activity, adk, null);
        }

    }

    /**
     * 
     * 本地 控制 检测方法
     * 
     * @param activity
     * @param adk
     * @param callBack
     */
    public static void checkLocal(final Activity activity, final AdSlot adk,
            final AdCallback callBack) {
        // If the SDK is not initialized, callBack is never invoked, so callers waiting on it get
        // no signal.
        if (isInitialized()) {
            AdHelper.check(activity, adk, callBack);
        }
    }

    /**
     * requestXXXAdForService->download
     * 
     * @param activity
     *            指定Bundle参数
     * @param downloadClass
     *            下载服务
     * @param apkPath
     */
    public static void download(final Activity activity, final Class downloadClass,
            final String apkPath) {
        // Goes to the five-argument overload with a null callback and netState -1.
        download(activity, downloadClass, apkPath, null, -1);
    }

    /**
     * 
     * @param activity
     * @param downloadClass
     * @param apkPath
     * @param callBack
     */
    public static void download(final Activity activity, final Class downloadClass,
            final String apkPath, final AdCallback callBack) {
        // Uses -1 for netState, the same value the three-argument overload passes.
        if (isInitialized()) {
            AdHelper.download(activity, downloadClass, apkPath, callBack, -1);
        }
    }

    /**
     * netState is forwarded unchanged; -1 is the value the shorter overloads use.
     */
    public static void download(final Activity activity, final Class downloadClass,
            final String apkPath, final AdCallback callBack,
            final int netState) {
        if (isInitialized()) {
            AdHelper.download(activity, downloadClass, apkPath, callBack, netState);
        }

    }

    /**
     * 统计下载按钮点击 requestXXXAdForService->download
     * 
     * @param activity
     *            指定Bundle参数
     * @param url
     *            点击地址
     */

    public static void onDownloadClick(final Activity activity, final String url) {
        // Same click path with a null callback.
        onDownloadClick(activity, url, null);

    }

    /**
     * 统计下载按钮点击
     * 
     * @param activity
     *            指定Bundle参数
     * @param url
     *            点击地址
     * @param callBack
     *            回调
     */
    public static void onDownloadClick(final Activity activity, final String url,
            final AdCallback callBack) {
        // Reports the click through AdHelper.click only after a successful init.
        if (isInitialized()) {
            AdHelper.click(activity, url, callBack);
        }
    }

    /**
     * 统计下载按钮点击 requestXXXAdForService->download
     * 
     * @param activity
     *            指定Bundle参数
     * @param soft_src
     *            下载地址
     * @param dl_type
     *            下载类型
     */
    public static void downloadApk(final Activity activity, final String soft_src,
            int dl_type) {
        // Same download path with a null callback.
        downloadApk(activity, soft_src, dl_type, null);
    }

    /**
     * requestXXXAdForService->download
     * 
     * @param activity
     *            指定Bundle参数
     * @param apk_path
     *            下载地址
     * @param dl_type
     *            下载类型
     * @param callBack
     *            回调
     */
    public static void downloadApk(final Activity activity, final String apk_path,
            int dl_type, final AdCallback callBack) {
        // A different AdHelper.download overload from the class-based ones above: it takes an
        // address and dl_type rather than a service class.
        if (isInitialized()) {
            AdHelper.download(activity, apk_path, dl_type, callBack);
        }
    }

    /**
     * 
     * @param nativeAd
     *            广告对象
     * @param state
     *            应用状态
     */
    public static void updateAppState(final NativeAd nativeAd,
            final AppDownloadState state) {
        // An uninitialized SDK or a null ad is ignored without any error.
        if (isInitialized() && nativeAd != null) {
            nativeAd.setAppState(state);
        }
    }

    /**
     * 
     * @param interstitialAd
     *            广告对象
     * @param appClosedBack
     *            接入方Activity关闭回调，可以为空
     */
    public static void setActivityClosedCallback(final InterstitialAd interstitialAd,
            final ActivityClosedCallback appClosedBack) {
        // Only a null ad is blocked; a null appClosedBack is passed on, which the javadoc allows.
        if (isInitialized() && interstitialAd != null) {
            interstitialAd.setActivityClosedCallback(appClosedBack);
        }
    }

    /**
     * 
     * 验证SDK是否初始化
     * 
     * @return
     */
    public static boolean isInitialized() {
        // Logs an error on every failed check, so each call made before init adds a log line.
        if (SdkUtils.getAppContext() == null || TextUtils.isEmpty(Config.appId)) {
            Logger.error("未初始化！Utils.getContext()==" + SdkUtils.getAppContext());
            return false;
        }
        return true;
    }

    /**
     * 非上线环境下有意抛出空指针异常
     */
    public static void debugCrash() {
        // Deliberately dereferenced below so that any environment other than ONLINE throws
        // NullPointerException, while ONLINE returns normally.
        String debugLog = null;
        if (Config.getEnvironment() != Config.NetEnvironment.ONLINE) {
            debugLog.toString();
        }
    }

    // ***********保稿 start

    /**
     * 
     * @param responseJson
     *            保稿 responsejson
     * @return 广告对象
     */
    public static CacheEntry parseAd(final String responseJson) {
        // Reads the dataJson field, URL-decodes it as UTF-8, parses the result as one ad node and
        // wraps it in a CachedAd; every failure path returns null.
        CacheEntry cAd = null;
        // The second context check repeats the first half of isInitialized.
        if (!isInitialized() || SdkUtils.getAppContext() == null) {
            return null;
        }
        Logger.debug("data:" + responseJson);
        String dataBase64 = JsonUtils.getValue(responseJson,
                "dataJson");
        Logger.debug("dataBase64:" + dataBase64);
        String dataJson = null;
        try {
            // Only URL decoding is applied; the decoded text goes straight to the JSON parser.
            dataJson = URLDecoder.decode(dataBase64, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        Logger.debug("dataJson:" + dataJson);
        // Empty decoded text only logs a warning, so the method returns null.
        if (TextUtils.isEmpty(dataJson)) {
            Logger.warn("json 为空！");
        } else {
            try {
                JSONObject json = new JSONObject(dataJson);
                // Exceptions from parsing or from parseAdData are caught here and leave cAd null.
                cAd = new CachedAd(parseAdData(json));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return cAd;
    }

    /**
     * 保稿json 解析
     * 
     * @param responseJson
     * @return
     */
    public static ArrayList<CacheEntry> parseAds(
            final String responseJson) {
        // Returns null when uninitialized, when the JSON is malformed or lacks a required field,
        // or when error_code is not 0.
        ArrayList<CacheEntry> cAds = null;

        if (!isInitialized() || SdkUtils.getAppContext() == null) {
            return null;
        }

        try {
            cAds = parseAdList(responseJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return cAds;
    }

    /**
     * Returns null unless the host app's package name starts with the fixed prefix checked below,
     * even when initialized.
     */
    public static CacheEntry parseVendorAd(final String responseJson) {
        if (!isInitialized() || SdkUtils.getAppContext() == null
                || !SdkUtils.getAppContext().getPackageName().startsWith("cn.dradaria.")) {
            return null;
        }
        // Parsing goes to AdParser, not to parseAdData.
        return AdParser.parse(responseJson);

    }

    // ***********保稿 end

    /**
     * 
     * json 解析
     * 
     * @param dataJson
     *            服务端返回的 json 字符串
     * @return 返回List格式的解析结果
     * @throws JSONException
     */
    private static synchronized ArrayList<CacheEntry> parseAdList(
            final String dataJson) throws JSONException {

        // The method is synchronized on the class, so concurrent parseAds calls apply server
        // settings and build their lists one at a time.
        int errorCode;

        if (TextUtils.isEmpty(dataJson)) {
            Logger.warn("json 为空！");
            return null;
        } else {
            // Malformed text, or a missing error_code, throws JSONException; parseAds catches it
            // and returns null.
            JSONObject jsonObject = new JSONObject(dataJson);
            // 判断 错误码
            errorCode = jsonObject.getInt("error_code");
            // 只处理错误码为 0 的返回
            if (errorCode != 6 && errorCode == 0) {
                // 更新服务端返回的广告到期时间等配置
                applyServerConfig(jsonObject);
                // Nodes are parsed before anything is wrapped, and parseAdData exceptions are not
                // caught per item, so one bad node makes the whole response fail.
                List<AdData> ads = new ArrayList<AdData>();
                // A missing adms key throws JSONException, but only after applyServerConfig has
                // already changed the shared settings.
                JSONArray array = jsonObject.getJSONArray("adms");
                if (array == null) {
                    Logger.info("服务器返回的广告集合为null");
                    return new ArrayList<CacheEntry>();
                }
                for (int i = 0; i < array.length(); i++) {
                    // optJSONObject gives null for entries that are not objects, so these are
                    // skipped and the list can be shorter than the array.
                    JSONObject adItem = array.optJSONObject(i);
                    if (adItem == null)
                        continue;
                    AdData ad = parseAdData(adItem);
                    ads.add(ad);
                }

                ArrayList<CacheEntry> cAds = null;
                // Wraps each AdData in a CachedAd and keeps the server's order.
                cAds = new ArrayList<CacheEntry>();
                for (AdData ad : ads) {
                    CachedAd cAd = new CachedAd(ad);
                    cAds.add(cAd);
                }

                return cAds;

            }
        }
        // Any error_code other than 0 ends here, without touching the server settings.
        return null;
    }

    /**
     * 获取广告到期时间及同用户一次拉取周期内拉取广告频次.
     * @param jsonObject 广告数据
     */
    private static void applyServerConfig(JSONObject jsonObject) throws JSONException {
        // getLong throws when the key is missing, which fails the whole parse. For example,
        // expiration_time 3600 gives ONE_DAY_MILLIS 3,600,000. A value of zero or less keeps the
        // previous value.
        long exp = jsonObject.getLong("expiration_time");
        if(exp > 0){
           TrackManager.ONE_DAY_MILLIS = exp * 1000;
        }
        // Also required: a value of 30 gives timeoutMillis 30000, and a value of zero or less
        // leaves the old timeout in place.
        long pullInterval = jsonObject.getLong("get_ad_in_same_view_interval");
        if(pullInterval > 0){
            Config.timeoutMillis = pullInterval * 1000;
        }
        // 获取自更新开关
        SharedPreferences.Editor editor = SdkUtils.getAdInfoPrefs().edit();
        try {
           // Each switch has its own try, so a missing key only logs and skips that one
           // preference. An int of 1 stores true and any other int stores false.
           boolean dex_switch = jsonObject.getInt("swich") == 1;
           editor.putBoolean("dex_update_switch", dex_switch);
        } catch (Exception e) {
            Logger.info("无自更新开关字段返回");
        }
        // 获取上报异常开关
        try {
            // Stored as the raw int, unlike the boolean switches around it.
            int is_report_crash_log_switch = jsonObject.getInt("brkdwn");
            editor.putInt("is_report_crash_log_switch", is_report_crash_log_switch);
       } catch (Exception e) {
           Logger.info("无上报异常开关字段返回");
       }
        // 获取下载二次确认开关
        try {
            boolean dwlconfirm = jsonObject.getInt("dwlconfirm") == 1;
            editor.putBoolean("dwlconfirm", dwlconfirm);
       } catch (Exception e) {
           Logger.info("无下载二次确认开关字段返回");
       }
        // 获取lg logo开关
        try {
            boolean lg_swh = jsonObject.getInt("lg_swh") == 1;
            editor.putBoolean("lg_swh", lg_swh);
       } catch (Exception e) {
           Logger.info("无logo开关字段返回");
       }
        
        // One synchronous commit writes all collected keys together; if all four are absent,
        // nothing is written.
        editor.commit();
    }

    /**
     * 
     * 一个广告节点 json 解析
     * 
     * @param jsonObject
     *            ：一个 广告 节点json初始数据
     * @return ：返回一个广告实例
     * @throws JSONException
     *             ：判断异常信息
     */
    private static AdData parseAdData(JSONObject jsonObject)
            throws JSONException {
        AdData ad = new AdData();
        // The whole node is kept as text before any field is read.
        ad.rawJson = JSONObjectInstrumentation.toString(jsonObject);

        // 广告位 id 获取
        if (jsonObject.has("adslot_id")) {
            // The has() guards leave AdData's defaults in place for absent optional fields.
            ad.slotId = jsonObject.getString("adslot_id");
        }
        // 广告类型
        if (jsonObject.has("ad_type")) {
            ad.setAdType(jsonObject.getInt("ad_type"));
        }
        // 交互类型
        if (jsonObject.has("interaction_type")) {
            ad.setRequestType(jsonObject.getInt("interaction_type"));
        }

        // 素材宽
        if (jsonObject.has("w")) {
            ad.adWidth = jsonObject.getInt("w");
        }
        // 素材高
        if (jsonObject.has("h")) {
            ad.adHeight = jsonObject.getInt("h");
        }
        // cl_type 字段
        if (jsonObject.has("cl_type")) {
            ad.clType = jsonObject.getInt("cl_type");
        }
        // A fresh table for every ad, keyed by the report types listed before the switch below.
        ad.trackingUrls = new SparseArray<String[]>();
        // 获取lg 字段数据
        try {
            // If lg is missing, lgsrc is never read; if lg is present and lgsrc is missing,
            // sourceType stays set.
            ad.sourceType = jsonObject.getInt("lg");
            ad.sourceName = jsonObject.getString("lgsrc");
        } catch (JSONException e) {
            Logger.info("lg or lgsrc is null");
        }
        // 获取rdto ， rqto，ctop字段
        try {

           // These three are read in order in one try, so a missing rqto also skips rdto and ctop.
           ad.setTimeout( jsonObject.getInt("rqto"));
           ad.setRefreshInterval( jsonObject.getInt("rdto"));
           ad.setRetryLimit( jsonObject.getInt("ctop"));

        } catch (JSONException e) {
            Logger.info("rqto or rdto or ctop is null");
        }
        // 扩展子节点 extend
        try {
            if (jsonObject.has("extend")) {
                // A non-object extend value throws, and the broad catch below swallows it, keeping
                // any wk fields set before the failure.
                JSONObject itemObj = jsonObject.getJSONObject("extend");
                if (itemObj != null) {
                    if (itemObj.has("wk_app_id")) {
                        ad.wkAppId = itemObj.getString("wk_app_id");
                    }
                    if (itemObj.has("wk_app_secret")) {
                        ad.wkAppSecret = itemObj.getString("wk_app_secret");
                    }
                    if (itemObj.has("wk_channel_id")) {
                        ad.wkChannelId = itemObj.getString("wk_channel_id");
                    }
                    if (itemObj.has("wk_dwnlsttracker")) {
                        ad.wkDownloadStartTracker = itemObj.getString("wk_dwnlsttracker");
                    }
                    if (itemObj.has("wk_dwnltracker")) {
                        ad.wkDownloadTracker = itemObj.getString("wk_dwnltracker");
                    }
                    if (itemObj.has("wk_imptracker")) {
                        ad.wkImpressionTracker = itemObj.getString("wk_imptracker");
                    }
                    if (itemObj.has("wk_intltracker")) {
                        ad.wkInstallTracker = itemObj.getString("wk_intltracker");
                    }
                }

            }
        } catch (Exception e) {
            Logger.info("extend is null");
        }
        // A missing creative_type, or any failure inside the switch, is swallowed and skips the
        // rest of this block, clkurl included.
        try {
            // 素材的创意展现类型
            ad.displayMode = jsonObject.getInt("creative_type");
            // 2 reads imgurl into templateId, 3 reads the mix object, 5 reads the nativ object,
            // and any other value reads nothing extra.
            switch (ad.displayMode) {

                case 2:
                    ad.templateId = jsonObject.getString("imgurl");
                    break;
                case 3:
                    JSONObject mixMaterial = jsonObject.getJSONObject("mix");
                    AdData.MaterialInfo materialInfo = new AdData.MaterialInfo();
                    // Attached before its fields are filled, so a missing mix key leaves a partly
                    // filled MaterialInfo on the ad.
                    ad.material = materialInfo;
                    materialInfo.title = mixMaterial.getString("title");
                    materialInfo.description = mixMaterial.getString("sub_title");
                    materialInfo.iconUrl = mixMaterial
                            .getString("imgurl");
                    materialInfo.imageUrl = mixMaterial
                            .getString("acimgurl");
                    materialInfo.videoUrl = mixMaterial
                            .getString("bg_color");
                    materialInfo.brand = mixMaterial
                            .getString("text_color");
                    break;
                case 5:
                    JSONObject nativJson = jsonObject.getJSONObject("nativ");

                    AdData.ClickInfo clickInfo = new AdData.ClickInfo();
                    // Attached first as well, so a failure below leaves a partly filled ClickInfo.
                    ad.click = clickInfo;
                    clickInfo.clickType = nativJson.getInt("type");
                    clickInfo.clickUrl = nativJson.getString("title");
                    clickInfo.clickArea = nativJson
                            .getString("sub_title");
                    // A missing imgurl array gives null rather than throwing, so parsing goes on
                    // to source.
                    clickInfo.clickUrls = getStringArray(nativJson, "imgurl");
                    clickInfo.deeplink = nativJson.getString("source");
                     break;
                default:

                    break;
            }
            // 点击url 解析
             ad.dspName = jsonObject.getString("clkurl");
        } catch (Exception e) {
        }

        // These reads sit outside any try: a dl_type that is not a number throws out of
        // parseAdData.
        if (jsonObject.has("dl_type")) {
             ad.loadCount = jsonObject.getInt("dl_type");
        }
        if (jsonObject.has("app_name")) {
             ad.sign = jsonObject.getString("app_name");
        }
        if (jsonObject.has("dl_url")) {
             ad.errorMsg = jsonObject.getString("dl_url");
        }

        if (jsonObject.has("soft_src")) {
             ad.cookie = jsonObject.getString("soft_src");
        }

        // 上报地址按类型存放：0展示 1点击 2开始下载 3下载 4安装 5激活 6唤醒 7曝光
        ad.trackingUrls.put(0, getStringArray(jsonObject, "imptrackers"));
        // The requestType value picks which tracker lists are stored. Key 0 is always put,
        // possibly as null. Types 1 and 3 add click and exposure. Type 2 adds the bundle page plus
        // types 2 to 5. Type 4 adds type 6 as well. Other values store only 0.
        switch (ad.requestType) {
        case 1:
        case 3:
            ad.trackingUrls.put(1,
                    getStringArray(jsonObject, "clktrackers"));
            ad.trackingUrls.put(7,
                    getStringArray(jsonObject, "exposuretrackers"));
            break;
        case 2:
            ad.trackingUrls.put(1,
                    getStringArray(jsonObject, "clktrackers"));
            // bundle is required here: a missing key throws JSONException and fails the whole ad
            // and its response.
            ad.pageUrl = jsonObject.getString("bundle");
            ad.trackingUrls.put(2,
                    getStringArray(jsonObject, "dwnlst"));
            ad.trackingUrls.put(3,
                    getStringArray(jsonObject, "dwnltrackers"));
            ad.trackingUrls.put(4,
                    getStringArray(jsonObject, "intltrackers"));
            ad.trackingUrls.put(5,
                    getStringArray(jsonObject, "actvtrackers"));
            ad.trackingUrls.put(7,
                    getStringArray(jsonObject, "exposuretrackers"));
            break;
        case 4:
            ad.trackingUrls.put(1,
                    getStringArray(jsonObject, "clktrackers"));
            // Same bundle requirement as type 2.
            ad.pageUrl = jsonObject.getString("bundle");
            ad.trackingUrls.put(2,
                    getStringArray(jsonObject, "dwnlst"));
            ad.trackingUrls.put(3,
                    getStringArray(jsonObject, "dwnltrackers"));
            ad.trackingUrls.put(4,
                    getStringArray(jsonObject, "intltrackers"));
            ad.trackingUrls.put(5,
                    getStringArray(jsonObject, "actvtrackers"));
            ad.trackingUrls.put(6,
                    getStringArray(jsonObject, "dplkwkup"));
            ad.trackingUrls.put(7,
                    getStringArray(jsonObject, "exposuretrackers"));
            break;

        }
        return ad;
    }

    private static String[] getStringArray(JSONObject jsonObject,
            String name) {
        String[] trackers = null;
        try {
            // A missing or non-array key prints the trace and returns null, so callers store null
            // rather than an empty array.
            JSONArray arr = jsonObject.getJSONArray(name);
            int len = arr.length();
            // For ["a","b"], len is 2 and the result holds both strings in order.
            trackers = new String[len];
            for (int k = 0; k < len; k++) {
                // The cast is not guarded; a non-string element throws ClassCastException, which
                // this catch does not handle.
                trackers[k] = (String) arr.opt(k);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return trackers;
    }

    /**
     * Clears AdCache without any init check.
     */
    public static void clearAdCache() {
        AdCache.getInstance().clearCache();
    }

}
