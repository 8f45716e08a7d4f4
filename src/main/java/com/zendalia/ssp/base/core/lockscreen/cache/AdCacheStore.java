/*
 * Reads cached ads from the SQLite table by slot id and turns each stored JSON string into AdData
 * wrapped in a CachedAd. One process-wide instance holds the helper. A reference count opens the
 * database on the first acquire and closes it on the last release. queryAd acquires the database,
 * queries, parses, then always closes the cursor and releases the database. A missing row or any
 * failure while parsing gives null.
 */
package com.zendalia.ssp.base.core.lockscreen.cache;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.SparseArray;

import com.welvilio.agent.android.instrumentation.Instrumented;
import com.welvilio.agent.android.instrumentation.JSONObjectInstrumentation;
import com.welvilio.agent.android.instrumentation.SQLiteInstrumentation;
import com.zendalia.ssp.base.core.ad.request2.AdData;
import com.zendalia.ssp.base.utils.IoUtils;
import com.zendalia.ssp.base.utils.Logger;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Instrumented
class AdCacheStore {
	private SQLiteOpenHelper dbHelper;

	private static AdCacheStore instance;

	private SQLiteDatabase database;

	/**
	 * Counts acquires not yet matched by a release; for example, going from 0 to 1 opens the
	 * database, a nested acquire from 1 to 2 reuses it, and falling back to 0 closes it.
	 */
	private AtomicInteger openCount = new AtomicInteger();

	private AdCacheStore(Context context) {
		dbHelper = new AdCacheDbHelper(context);
	}

	/**
	 * Synchronized so that only one instance is ever built; the context from the first call is the
	 * one the helper keeps.
	 */
	public static synchronized AdCacheStore getInstance(Context context) {
		if (instance == null) {
			instance = new AdCacheStore(context);
		}
		return instance;
	}

	/**
	 * Synchronized, so queries run one at a time; returns null when no row matches or on any
	 * exception, which is printed and not rethrown.
	 */
	public synchronized CacheEntry queryAd(String slotId) {
		Cursor cursor = null;
		try {
			SQLiteDatabase db = acquireDatabase();

			String[] params = {slotId};
			cursor = SQLiteInstrumentation.rawQuery(db, "SELECT * FROM common_ad_info WHERE common_ad_id = ?", params);
			CachedAd cachedAd = null;
			if (cursor.moveToFirst()) {
				String adJson = cursor.getString(cursor.getColumnIndex("common_ad_data"));
				// A row whose JSON lacks any required key makes parseAd throw, which the catch
				// below turns into null.
				AdData adData = parseAd(new JSONObject(adJson));
				cachedAd = new CachedAd(adData);
			}

			return cachedAd;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			IoUtils.close(cursor);
			// In the finally block, so the reference count is balanced even when parsing fails.
			releaseDatabase();
		}

		return null;
	}

	private synchronized SQLiteDatabase acquireDatabase() {
		if (openCount.incrementAndGet() == 1) {
			database = dbHelper.getWritableDatabase();
		}
		return database;
	}

	private synchronized void releaseDatabase() {
		if (openCount.decrementAndGet() == 0) {
			if (database != null) {
				database.close();
			}
		}
	}

	/**
	 * Required keys are read with get methods that throw JSONException and stop the whole parse.
	 * Optional groups sit in their own try blocks. Inside such a group, the fields read before the
	 * first missing key stay set; for example, if lg is present but lgsrc is missing, sourceType
	 * is set and sourceName is not.
	 */
	private static AdData parseAd(JSONObject jsonObj) throws JSONException {
		AdData adData = new AdData();
		// 缓存广告数据
		adData.rawJson = jsonObj instanceof JSONObject ? JSONObjectInstrumentation.toString(jsonObj) : jsonObj.toString();

		adData.slotId = jsonObj.getString("adslot_id");

		adData.setAdType(jsonObj.getInt("ad_type"));

		adData.setRequestType(jsonObj.getInt("interaction_type"));

		adData.adWidth = jsonObj.getInt("w");

		adData.adHeight = jsonObj.getInt("h");

		// Tracking URLs are keyed by event number, from 0 for impressions up to 7 for exposure.
		adData.trackingUrls = new SparseArray<String[]>();

		try {
			adData.sourceType = jsonObj.getInt("lg");
			adData.sourceName = jsonObj.getString("lgsrc");
		} catch (JSONException e) {
			Logger.w("lg or lgsrc is null");
		}

		try {
			adData.setTimeout(jsonObj.getInt("rqto"));
			adData.setRefreshInterval(jsonObj.getInt("rdto"));
			adData.setRetryLimit(jsonObj.getInt("ctop"));
		} catch (JSONException e) {
			Logger.w("rqto or rdto or ctop is null");
		}

		adData.displayMode = jsonObj.getInt("creative_type");
		// Only creative_type 2, 3 and 5 fill extra fields; any other value leaves templateId,
		// material and click unset.
		switch (adData.displayMode) {
			case 2:
				adData.templateId = jsonObj.getString("imgurl");
				break;
			case 3:
				JSONObject mixObj = jsonObj.getJSONObject("mix");
				AdData.MaterialInfo mixInfo = new AdData.MaterialInfo();
				adData.material = mixInfo;
				mixInfo.title = mixObj.getString("title");
				mixInfo.description = mixObj.getString("sub_title");
				mixInfo.iconUrl = mixObj.getString("imgurl");
				mixInfo.imageUrl = mixObj.getString("acimgurl");
				mixInfo.videoUrl = mixObj.getString("bg_color");
				mixInfo.brand = mixObj.getString("text_color");
				break;
			case 5:
				JSONObject nativObj = jsonObj.getJSONObject("nativ");
				AdData.ClickInfo nativeInfo = new AdData.ClickInfo();
				adData.click = nativeInfo;
				nativeInfo.clickType = nativObj.getInt("type");
				nativeInfo.clickUrl = nativObj.getString("title");
				nativeInfo.clickArea = nativObj.getString("sub_title");
				nativeInfo.clickUrls = parseStringArray(nativObj, "imgurl");
				nativeInfo.deeplink = nativObj.getString("source");
				break;
		}

		adData.dspName = jsonObj.getString("clkurl");

		// These keys are optional and are checked with has, so if one is absent its field keeps
		// its default.
		if (jsonObj.has("dl_type")) {
			adData.loadCount = jsonObj.getInt("dl_type");
		}

		if (jsonObj.has("app_name")) {
			adData.sign = jsonObj.getString("app_name");
		}

		if (jsonObj.has("dl_url")) {
			adData.errorMsg = jsonObj.getString("dl_url");
		}

		if (jsonObj.has("soft_src")) {
			adData.cookie = jsonObj.getString("soft_src");
		}

		// 按上报事件编号保存各类上报地址
		adData.trackingUrls.put(0, parseStringArray(jsonObj, "imptrackers"));
		// Key 0 is always filled. Types 1 and 3 add keys 1 and 7. Type 2 also adds pageUrl and
		// keys 2 to 5. Type 4 adds key 6 on top of that. Any other type keeps only key 0.
		switch (adData.requestType) {
			case 1:
			case 3:
				adData.trackingUrls.put(1, parseStringArray(jsonObj, "clktrackers"));
				adData.trackingUrls.put(7, parseStringArray(jsonObj, "exposuretrackers"));
				break;
			case 2:
				adData.trackingUrls.put(1, parseStringArray(jsonObj, "clktrackers"));
				adData.pageUrl = jsonObj.getString("bundle");
				adData.trackingUrls.put(2, parseStringArray(jsonObj, "dwnlst"));
				adData.trackingUrls.put(3, parseStringArray(jsonObj, "dwnltrackers"));
				adData.trackingUrls.put(4, parseStringArray(jsonObj, "intltrackers"));
				adData.trackingUrls.put(5, parseStringArray(jsonObj, "actvtrackers"));
				adData.trackingUrls.put(7, parseStringArray(jsonObj, "exposuretrackers"));
				break;
			case 4:
				adData.trackingUrls.put(1, parseStringArray(jsonObj, "clktrackers"));
				adData.pageUrl = jsonObj.getString("bundle");
				adData.trackingUrls.put(2, parseStringArray(jsonObj, "dwnlst"));
				adData.trackingUrls.put(3, parseStringArray(jsonObj, "dwnltrackers"));
				adData.trackingUrls.put(4, parseStringArray(jsonObj, "intltrackers"));
				adData.trackingUrls.put(5, parseStringArray(jsonObj, "actvtrackers"));
				adData.trackingUrls.put(6, parseStringArray(jsonObj, "dplkwkup"));
				adData.trackingUrls.put(7, parseStringArray(jsonObj, "exposuretrackers"));
				break;
			default:
				break;
		}

		return adData;
	}

	/**
	 * Returns null when the key is missing or is not an array, and that null is stored in
	 * trackingUrls as is. An element that is not a string makes the cast throw ClassCastException,
	 * which this method does not catch, so it reaches the catch in queryAd.
	 */
	private static String[] parseStringArray(JSONObject jsonObj, String name) {
		String[] ret = null;
		try {
			JSONArray array = jsonObj.getJSONArray(name);
			int len = array.length();
			ret = new String[len];
			for (int i = 0; i < len; i++) {
				ret[i] = (String) array.opt(i);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}
}
