/*
 * Keeps one ad response as a singleton. parseAd turns a server JSON ad object into an AdData, and
 * when the ad is marked for caching (or is a lock-screen ad) it stamps a reqtime and writes the
 * JSON into the ad_cache table through saveCache. getAd later reads that row back with readCache
 * and parses it with isCache false, so it is not written again. It keeps the result in cachedAd
 * until setAd or clearCache replaces it. readCache, saveCache and clearCache each lock on
 * DatabaseManager.class, so their database work runs one at a time, and each closes the helper
 * when done.
 */
package com.zendalia.ssp.base.core.ad.request;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.SparseArray;

import com.welvilio.agent.android.instrumentation.Instrumented;
import com.welvilio.agent.android.instrumentation.JSONObjectInstrumentation;
import com.welvilio.agent.android.instrumentation.SQLiteInstrumentation;
import com.zendalia.ssp.base.core.ad.request2.AdData;
import com.zendalia.ssp.base.core.ad.request2.AdRequestParams;
import com.zendalia.ssp.base.core.database.DatabaseManager;
import com.zendalia.ssp.base.core.frame.callback.ActionCallback;
import com.zendalia.ssp.base.core.common.ConstantPool;
import com.zendalia.ssp.base.core.report.AdRecord;
import com.zendalia.ssp.base.utils.IoUtils;
import com.zendalia.ssp.base.utils.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 缓存广告
 */
@Instrumented
public class AdCache {

    /**
     * Created lazily by getInstance; parseAd also reaches the cache through getInstance rather
     * than through this.
     */
    private static AdCache instance;
    /**
     * Obtained once in the constructor; each database method calls getDatabase on it and closes it
     * in finally.
     */
    private DatabaseManager dbHelper;

    /**
     * 缓存的广告
     */
    private AdData cachedAd;

    public long lastUpdateTime = 0;

    public long expireTime = 0;

    public int version = 2;

    /**
     * 私有化构造方法
     */
    private AdCache() {
        dbHelper = DatabaseManager.getInstance();
    }

    /**
     * 获取单例对象
     */
    public synchronized static AdCache getInstance() {
        // getInstance is static synchronized, so two threads calling it first cannot create two
        // instances.
        if (instance == null) {
            instance = new AdCache();
        }
        return instance;
    }

    /* 请求广告 */
    public void requestAd(AdRequestParams params, AdRecord adLog, ActionCallback callback) {
        // Hands all three arguments to AdLoadCallback and starts it; nothing is returned and no
        // field of this class is touched here.
        new AdLoadCallback(params, adLog, callback).execute();

    }

    // 获取保存的广告
    private String readCache() {
        SQLiteDatabase database = null;
        String config = "";
        Cursor cursor = null;
        // Same lock as saveCache and clearCache, so a read never overlaps a write or delete made
        // by them.
        synchronized (DatabaseManager.class) {
            try {
                database = dbHelper.getDatabase();
                String sql = "ad_cache";
                String[] columns = {"_id", "request_time", "ad_cache"};
                // Queries through SQLiteInstrumentation when the database is an SQLiteDatabase and
                // directly otherwise; saveCache and clearCache choose the same way.
                cursor = !(database instanceof SQLiteDatabase)?database.query(sql, columns, null, null, null, null, null):SQLiteInstrumentation.query(database, sql, columns, null, null, null, null, null);
                // Only the first row is read. If the table is empty, config stays the empty
                // string, which getAd treats as no cache; any exception also leaves the empty
                // string.
                if (cursor.moveToFirst()) {
                    int cacheId = cursor.getInt(cursor.getColumnIndex("_id"));
                    String requestTime = cursor.getString(cursor.getColumnIndex("request_time"));
                    config = cursor.getString(cursor.getColumnIndex("ad_cache"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                IoUtils.closeQuietly(cursor);
                // The helper is closed after every read, so the next call opens the database
                // again.
                dbHelper.close();
            }
        }
        return config;
    }

    // 缓存广告
    public void saveCache(String config) {
        synchronized (DatabaseManager.class) {
            SQLiteDatabase database = null;
            try {
                Logger.debug("insertOrUpdate config:" + config);
                database = dbHelper.getDatabase();
                // Each save writes _id 1, the current time in milliseconds as request_time, and
                // the whole JSON text as ad_cache.
                String insertOrUpdate = "REPLACE INTO ad_cache(ad_cache,request_time,_id) VALUES ( ?,?,? ) ";
                Object[] args = new Object[]{config, System.currentTimeMillis(), 1};
                if (!(database instanceof SQLiteDatabase)) {
                    database.execSQL(insertOrUpdate, args);
                } else {
                    SQLiteInstrumentation.execSQL(database, insertOrUpdate, args);
                }
            } catch (Exception e) {
                // Failures are only printed; callers, parseAd included, get no signal that the
                // save did not happen.
                e.printStackTrace();
            } finally {
                    dbHelper.close();
            }
        }
    }

    // 删除缓存的广告
    public void clearCache() {
        synchronized (DatabaseManager.class) {
            // The in-memory ad is dropped first, so the next getAd goes to the database, which by
            // then has no rows.
            cachedAd = null;
            try {
                SQLiteDatabase database = dbHelper.getDatabase();
                String ad_cache = "ad_cache";
                if (!(database instanceof SQLiteDatabase)) {
                    // The null where clause deletes every row of ad_cache.
                    database.delete(ad_cache, null, null);
                } else {
                    SQLiteInstrumentation.delete(database, ad_cache, null, null);
                }
                return;
            } catch (Exception e) {
                e.printStackTrace();
                return;
            } finally {
                dbHelper.close();
            }
        }
    }

    /**
     * 获取缓存/网络广告数据
     */
    public AdData parseAd(JSONObject object, boolean isCache) throws JSONException {
        // Required fields (adslot_id, ad_type, interaction_type, w, h, creative_type, clkurl) are
        // read with get methods, so a missing one throws JSONException out of parseAd before
        // anything is saved.
        AdData ad = new AdData();
        ad.slotId = object.getString("adslot_id");
        ad.setAdType(object.getInt("ad_type"));
        ad.setRequestType(object.getInt("interaction_type"));
        ad.adWidth = object.getInt("w");
        ad.adHeight = object.getInt("h");
        ad.trackingUrls = new SparseArray<String[]>();

        // lg and lgsrc share one try: if lg is missing, lgsrc is not read either, both keep their
        // defaults, and parsing goes on.
        try {
            ad.sourceType = object.getInt("lg");
            ad.sourceName = object.getString("lgsrc");
        } catch (JSONException e) {
            Logger.warn("lg or lgsrc is null");
        }

        // Same pattern: a missing rqto skips rdto and ctop, a missing rdto skips ctop, and only a
        // warning is logged.
        try {
            ad.setTimeout(object.getInt("rqto"));
            ad.setRefreshInterval(object.getInt("rdto"));
            ad.setRetryLimit(object.getInt("ctop"));
        } catch (JSONException e) {
            Logger.warn("rqto or rdto or ctop is null");
        }

        ad.displayMode = object.getInt("creative_type");
        // creative_type picks the extra block to read: 2 needs imgurl, 3 the mix object, 5 the
        // nativ object, 6 an optional imgurl, and 101 the search object; any other value reads
        // nothing extra.
        switch (ad.displayMode) {
            case 2:
                ad.templateId = object.getString("imgurl");
                break;
            case 3:
                JSONObject mixInfo = object.getJSONObject("mix");
                AdData.MaterialInfo material = new AdData.MaterialInfo();
                ad.material = material;
                material.title = mixInfo.getString("title");
                material.description = mixInfo.getString("sub_title");
                material.iconUrl = mixInfo.getString("imgurl");
                material.imageUrl = mixInfo.getString("acimgurl");
                material.videoUrl = mixInfo.getString("bg_color");
                material.brand = mixInfo.getString("text_color");
                break;
            case 5:
                JSONObject clickInfo = object.getJSONObject("nativ");
                AdData.ClickInfo click = new AdData.ClickInfo();
                ad.click = click;
                click.clickType = clickInfo.getInt("type");
                click.clickUrl = clickInfo.getString("title");
                click.clickArea = clickInfo.getString("sub_title");
                // parseStringArray gives null when imgurl is absent or not an array, so clickUrls
                // can be null.
                click.clickUrls = parseStringArray(clickInfo, "imgurl");
                click.deeplink = clickInfo.getString("source");
                break;
            case 6:
                if (object.has("imgurl")) { // imgurl 不一定返回
                    ad.templateId = object.getString("imgurl");
                }
                break;
            case 101:
                AdData.ImpressionInfo search = new AdData.ImpressionInfo();
                JSONObject searchInfo = object.getJSONObject("search");
                ad.impression = search;
                search.trackingType = searchInfo.getInt("type");
                search.trackingId = searchInfo.getString("title");
                search.trackingName = searchInfo.getString("sub_title");
                search.trackingUrls = parseStringArray(searchInfo, "imgurl");
                search.trackingParams = searchInfo.getString("source");
                break;
            default:
                break;
        }
        ad.dspName = object.getString("clkurl");
        // Only the first entry of imperrors is kept; an empty or unreadable array leaves
        // landingPage untouched.
        if (object.has("imperrors")) {
            String errors[] = parseStringArray(object, "imperrors");
            if (errors != null && errors.length > 0) {
                ad.landingPage = errors[0];
                Logger.debug("ad.imperrors:" + ad.landingPage);
            }
        }
        if (object.has("imgmd5")) {
            ad.creativeUrl = object.getString("imgmd5");
        }
        if (object.has("dl_type")) {
            ad.loadCount = object.getInt("dl_type");
        }
        if (object.has("app_name")) {
            ad.sign = object.getString("app_name");
        }
        if (object.has("dl_url")) {
            ad.errorMsg = object.getString("dl_url");
        }
        if (object.has("campaign_id")) {
            ad.extTag = object.getString("campaign_id");
        }
        if (object.has("soft_src")) {
            ad.cookie = object.getString("soft_src");
        }
        if (object.has("is_activate")) {
            ad.bidPrice = object.getInt("is_activate");
        }
        if (object.has("ad_identify")) {
            ad.sequence = object.getInt("ad_identify");
        }
        if (object.has("is_brand_promotion")) {
            ad.loadState = object.getInt("is_brand_promotion");
        }
        if (object.has("is_cache")) {
            ad.shownCount = object.getInt("is_cache");
        }
        if (object.has("cache_time")) {
            // cache_time and end_time are read as seconds and stored as milliseconds; for example,
            // 30 becomes 30000.
            ad.startTimeMs = object.getLong("cache_time") * 1000;
        }
        if (object.has("end_time")) {
            ad.endTimeMs = object.getLong("end_time") * 1000;
        }
        // reqtime is skipped when isCache is true. When getAd parses the stored JSON with isCache
        // false, costMs receives the millisecond timestamp that the save branch below put into
        // reqtime.
        if (object.has("reqtime") && !isCache) {
            ad.costMs = object.getLong("reqtime");
        }
        // Key 0 holds imptrackers for every request type; the switch below adds keys 1 to 7 by
        // interaction_type, and a key whose array is missing holds null.
        ad.trackingUrls.put(0, parseStringArray(object, "imptrackers"));
        // Types 1 and 3 get keys 1 and 7. Type 2 also requires bundle and fills keys 2 to 5. Type
        // 4 adds key 6 from dplkwkup on top of what type 2 fills. Other types have only key 0.
        switch (ad.requestType) {
            case 1:
            case 3:
                ad.trackingUrls.put(1, parseStringArray(object, "clktrackers"));
                ad.trackingUrls.put(7, parseStringArray(object, "exposuretrackers"));
                break;
            case 2:
                ad.trackingUrls.put(1, parseStringArray(object, "clktrackers"));
                ad.pageUrl = object.getString("bundle");
                ad.trackingUrls.put(2, parseStringArray(object, "dwnlst"));
                ad.trackingUrls.put(3, parseStringArray(object, "dwnltrackers"));
                ad.trackingUrls.put(4, parseStringArray(object, "intltrackers"));
                ad.trackingUrls.put(5, parseStringArray(object, "actvtrackers"));
                ad.trackingUrls.put(7, parseStringArray(object, "exposuretrackers"));
                break;
            case 4:
                ad.trackingUrls.put(1, parseStringArray(object, "clktrackers"));
                ad.pageUrl = object.getString("bundle");
                ad.trackingUrls.put(2, parseStringArray(object, "dwnlst"));
                ad.trackingUrls.put(3, parseStringArray(object, "dwnltrackers"));
                ad.trackingUrls.put(4, parseStringArray(object, "intltrackers"));
                ad.trackingUrls.put(5, parseStringArray(object, "actvtrackers"));
                ad.trackingUrls.put(6, parseStringArray(object, "dplkwkup"));
                ad.trackingUrls.put(7, parseStringArray(object, "exposuretrackers"));
                break;
            default:
                break;
        }

        // 需要缓存的广告（或锁屏广告）带上请求时间写入数据库
        if (((ad.shownCount == 1 || ConstantPool.AdType.LOCKAD.getType() == ad.adType)) && isCache) {
            Logger.debug("ad.is_cache:" + ad.shownCount + ",ad.ad_type:" + ad.adType);
            // The caller's JSONObject itself is changed: its reqtime becomes the current time in
            // milliseconds, replacing any server value, and that text is what saveCache stores.
            object.put("reqtime", System.currentTimeMillis());
            getInstance().saveCache(!(object instanceof JSONObject)?object.toString():JSONObjectInstrumentation.toString(object));
        }
        return ad;
    }

    private String[] parseStringArray(JSONObject object, String name) {
        String[] list = null;
        try {
            // Returns null when the name is missing or not an array, and otherwise an array of the
            // same length; an empty JSON array gives a zero-length array, not null.
            JSONArray array = object.getJSONArray(name);
            list = new String[array.length()];
            for (int i = 0; i < list.length; i++) {
                list[i] = (String) array.opt(i);
            }
        } catch (JSONException e) {
            list = null;
        }
        return list;
    }


    /**
     * 返回缓存的广告数据
     */
    public AdData getAd() {
        // The parsed ad is kept in memory after the first read; later calls do not read the
        // database again until setAd or clearCache changes it.
        if (cachedAd == null) {
            // readCache returns an empty string both for an empty table and for a read error.
            String config = readCache();
            if (TextUtils.isEmpty(config)) {
                // 此广告位没有缓存
                return null;
            }

            Logger.info("---getAd config:" + config);
            try {
                // If parsing throws, cachedAd stays null and null is returned, so the next call
                // reads the database again.
                cachedAd = parseAd(new JSONObject(config), false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return cachedAd;
    }

    public void setAd(AdData ad) {
        // Only the in-memory copy changes; the stored row is not rewritten, and getAd returns this
        // value until clearCache or another setAd.
        cachedAd = ad;
    }

}
