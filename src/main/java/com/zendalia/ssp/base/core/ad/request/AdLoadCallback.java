/*
 * Runs one ad request and turns its outcome into listener callbacks. execute checks network and
 * slot id, starts the base request (whose task is AdRequestTask2) and stamps the shared errorInfo
 * with start time and request identifiers. The network callbacks stamp end times in the same
 * record. onResponse parses the JSON, stores server-sent settings, picks one ad and checks timeout
 * and type before delivering a list or a single ad. Failures raised here are posted to the main
 * thread by notifyFailure and reach listener.onAdError through dispatchFailure.
 */
package com.zendalia.ssp.base.core.ad.request;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zendalia.ssp.base.core.ad.request2.AdData;
import com.zendalia.ssp.base.core.ad.request2.AdRequestParams;
import com.zendalia.ssp.base.core.common.Config;
import com.zendalia.ssp.base.core.common.ConstantPool;
import com.zendalia.ssp.base.core.frame.callback.ActionCallback;
import com.zendalia.ssp.base.core.frame.net.AbsNetRequest;
import com.zendalia.ssp.base.core.frame.net.AbsNetTask;
import com.zendalia.ssp.base.core.frame.net.response.NetResponse2;
import com.zendalia.ssp.base.core.report.AdRecord;
import com.zendalia.ssp.base.core.track.TrackManager;
import com.zendalia.ssp.base.utils.Logger;
import com.zendalia.ssp.base.utils.NetworkUtils;
import com.zendalia.ssp.base.utils.SdkUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdLoadCallback extends AbsNetRequest {

	private ActionCallback listener;
	private AdRequestParams request;
	/**
	 * Caller-supplied record, filled in place with start and end times, slot id, app id, ad type
	 * and the response request_id.
	 */
	private AdRecord errorInfo;

	AdLoadCallback(AdRequestParams request,AdRecord info, ActionCallback listener) {
		super();
		this.listener = listener;
		this.request = request;
		this.errorInfo = info;
	}

	@Override
	public void onFinish() {
		errorInfo.endTime = System.currentTimeMillis();
		// Uses the same -1280 code that execute uses for no network.
		notifyFailure("网络异常", -1280, "");
	}

	@Override
	public void onStatus(int type) {
		Logger.debug("type:" + type);
		if (listener != null) {
			long currentTime = System.currentTimeMillis();
			// status 0: the connection is about to be opened
			if (type == 0) {
				errorInfo.startTime = currentTime;
			}
			// markTime is forwarded for every status type, but only when a listener exists;
			// errorInfo.startTime is likewise only set in that case.
			listener.markTime(type);
		}
	}

	@Override
	public void onFailure(String errorMsg, int errorCode) {
		errorInfo.endTime = System.currentTimeMillis();
		notifyFailure(errorMsg, errorCode, "");
	}

	@Override
	public void onResponse(NetResponse2 response) throws Exception {
		errorInfo.endTime = System.currentTimeMillis();

		ArrayList<AdData> ads = null;

		ads = parseResponse(response.getContent());

		if (ads != null) {
			if (!ads.isEmpty()) {
				AdData ad = null;// 一般广告
				AdData exAd = null;// 特殊广告
				// Mode-6 ads that are not splash are skipped. The first other ad becomes ad, and
				// exAd holds the latest mode-6 splash seen until both are set. Example: [A(6,
				// splash), B(6, splash), C(1)] gives exAd=B, ad=C, and the loop stops after C.
				for (AdData adData : ads) {
					if (adData.displayMode == 6
					        && adData.adType == ConstantPool.AdType.SPLASH.getType()) {
						exAd = adData;
					} else if (adData.displayMode == 6) {
						continue;
					} else if (ad == null) {
						ad = adData;
					}
					if (ad != null && exAd != null) {
						break;
					}
				}
				// The special ad wins and carries the regular one (possibly null) as its parentAd.
				if (exAd != null) {
					exAd.parentAd = ad;
					ad = exAd;
				}
				// Reached when every ad was a non-splash mode-6 ad.
				if (ad == null) {
					notifyFailure("广告返回空集合", -7, "");
					return;
				}

				ad.deeplink = response.getContent();

				Logger.debug("onDataReceived curTime:" + System.currentTimeMillis()
				        + ",mErrorInfo.requestTime:" + errorInfo.startTime
				        + ",ad.rqto:" + ad.timeoutMs + ",mErrorInfo.returnTime:"
				        + errorInfo.endTime);

				if (request.adType != ConstantPool.AdType.LOCKAD) {// 锁屏广告让它永不超时

					// Example: start 1000, end 4200, timeoutMs 3000 gives 3200 ≥ 3000, so the
					// request fails with -2 and the ad's landingPage, which dispatchFailure passes
					// to setErrImpUrl.
					if (errorInfo.endTime - errorInfo.startTime >= ad.timeoutMs) {
						notifyFailure(request.adType.getName() + "请求超时"
						        + "   ：   " + ad.timeoutMs, -2,ad.landingPage);
						return;
					}

				}

				// An unknown returned type and a known but different type both fail with -6.
				if (ad.adType != request.adType.getType()) {
					ConstantPool.AdType adType = ConstantPool.AdType.getAdTypeByType(ad.adType);
					if (adType == null) {
						notifyFailure("未知 广告类型 ： " + ad.adType,
						        -6,ad.landingPage);
						return;
					} else {
						notifyFailure(adType.getName() + "  无法转换成  "
						        + request.adType.getName() + "  展示 ", -6,ad.landingPage);
						return;
					}
				}

				if (listener == null) {
					Logger.error("回调Listener == null");
					return;
				}

				// List types get the whole parsed list, including mode-6 entries and ads not
				// picked above, each with the raw body in deeplink. Other types get only the
				// chosen ad.
				if (ad.adType == ConstantPool.AdType.NATIVE.getType()
				        || ad.adType == ConstantPool.AdType.SEARCH.getType()
				        || ad.adType == ConstantPool.AdType.LOCKAD.getType()) {
					int listSize = ads.size();
					for (int i = 0; i < listSize; i++) {
						ads.get(i).deeplink = response.getContent();
					}
					listener.onAdListLoaded(ads);
				} else {
					listener.onAdReach(ad);
				}
			} else {
				notifyFailure("广告返回空集合", -7, "");// 广告返回空集合

			}
		}

	}

	@Override
	protected AbsNetTask createTask() {
		return new AdRequestTask2(request);
	}

	/**
	 * Posting means onAdError runs later on the main thread, after the calling method has already
	 * returned.
	 */
	private void notifyFailure(final String errorMsg, final int errorCode,
	        final String landingPage) {

		SdkUtils.postToMainThread(new Runnable() {
			@Override
			public void run() {
				Logger.debug("onAdLoadFailed errorMsg:" + errorMsg);
				Logger.debug("onAdLoadFailed errorCode:" + errorCode);
				dispatchFailure(errorMsg, errorCode, landingPage);
			}
		});
	}

	@Override
	public void execute() {
		// logRequestStart fires even when the checks below fail.
		notifyStart();
		// -1: no network available
		if (NetworkUtils.getNetworkType() == -1) {
			notifyFailure("无网络", -1280, "");
		} else if (TextUtils.isEmpty(request.slotId)) {
			notifyFailure("广告 id 为空", -1281, "");
		} else {
			super.execute();
			// The start time is set after super.execute(), and onStatus(0) also sets it, so the
			// timeout check measures from whichever ran last.
			errorInfo.startTime = System.currentTimeMillis();
			errorInfo.title = request.slotId;
			errorInfo.content = request.appId;
			errorInfo.adType = request.adType;
			Logger.debug("广告开始请求:"
			        + Logger.formatTime(errorInfo.startTime));
		}
	}

	/**
	 * Calls the listener directly on the current thread. Only code -2 sets the error impression
	 * URL before onAdError.
	 */
	public void dispatchFailure(final String errorMsg, final int errorCode,
	        final String landingPage) {
		if (listener != null) {
			switch (errorCode) {
			// request timed out
			case -2:
				listener.setErrImpUrl(landingPage);
				break;
			default:
				break;
			}
			listener.onAdError(errorMsg, errorCode);
		}
	}

	private void notifyStart() {
		if (listener != null) {
			listener.logRequestStart();
		}
	}

	/**
	 * Returns null for an empty body and for any non-zero error_code. Both cases have already
	 * been reported, so onResponse then sends nothing more.
	 */
	private synchronized ArrayList<AdData> parseResponse(String resp)
	        throws JSONException {
		if (TextUtils.isEmpty(resp)) {
			Logger.info("json 为空！");
			notifyFailure("广告返回空集合", -7, "");
			return null;
		}
		ArrayList<AdData> adList = null;
		// A missing request_id or error_code throws JSONException out of onResponse before any
		// listener call.
		JSONObject json = new JSONObject(resp);
		errorInfo.adId = json.getString("request_id");
		final String requestId = errorInfo.adId;
		try {
			SharedPreferences.Editor editor = SdkUtils.getAdInfoPrefs().edit();
	        editor.putString("sp_request_id", requestId);
	        editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Logger.debug("---mErrorInfo.request_id:" + requestId);

		int error_code = json.getInt("error_code");

		// Set for every parsed body, including error responses.
		AdCache.getInstance().expireTime = System.currentTimeMillis();
		Logger.debug("---getBeanFromJson requestTime:" + AdCache.getInstance().expireTime);

		if (json.has("ad_refresh_cycle")) {
			int time = json.getInt("ad_refresh_cycle");
			Logger.debug("---getBeanFromJson time:" + time);
			try {
				SharedPreferences.Editor editor = SdkUtils.getAdInfoPrefs()
				        .edit();
				// The cycle is sent in seconds and stored in ms, so 30 becomes 30000.
				editor.putInt("sp_request_interval", time * 1000);
				editor.commit();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// adList stays null on both error paths, so onResponse does nothing further.
		if (error_code == 6) {
			notifyFailure("无广告", error_code, "");
		} else if (error_code != 0) {
			notifyFailure("business_error_code:" + error_code, error_code, "");

		} else {
			// Settings are saved only for successful responses.
			saveConfig(json);

			adList = new ArrayList<AdData>();

			// 广告集合
			JSONArray adms = json.getJSONArray("adms");
			if (adms == null) {
				Logger.warn("服务器返回的广告集合为null");
				return adList;
			}
			for (int i = 0; i < adms.length(); i++) {
				JSONObject ad = adms.optJSONObject(i);
				if (ad == null) {
					continue;
				}

				AdData data = AdCache.getInstance().parseAd(ad, true);
				// Each ad carries the request id in iconUrl.
				data.iconUrl = requestId;
				adList.add(data);
			}

		}
		return adList;
	}

	private void saveConfig(JSONObject json) throws JSONException {
	    // Both fields are required (getLong throws when one is missing) and given in seconds; only
	    // positive values replace the globals, so 86400 becomes 86400000.
	    long expiration_time = json.getLong("expiration_time");
	    if(expiration_time > 0) {
	        TrackManager.ONE_DAY_MILLIS = expiration_time * 1000;
	    }
	    
	    long interval = json.getLong("get_ad_in_same_view_interval");
	    if(interval > 0) {
	        Config.timeoutMillis = interval * 1000;
	    }
	    
	    SharedPreferences.Editor editor = SdkUtils.getAdInfoPrefs().edit();
	    // The four switches are optional: a missing field only logs a warning and leaves that
	    // preference unchanged. All edits are written by the single commit at the end.
	    try {
	    	// Only 1 enables the switch; any other integer stores false.
	    	editor.putBoolean("dex_update_switch", json.getInt("swich") == 1);
		} catch (Exception e) {
			Logger.warn("无自更新开关字段返回");
		}
	    try {
	    	editor.putInt("is_report_crash_log_switch", json.getInt("brkdwn"));
		} catch (Exception e) {
			Logger.warn("无上报异常开关字段返回");
		}
	    
	    try {
	    	editor.putBoolean("dwlconfirm", json.getInt("dwlconfirm") == 1);
		} catch (Exception e) {
			Logger.warn("无下载二次确认开关字段返回");
		}
	    
	    try {
	        editor.putBoolean("lg_swh", json.getInt("lg_swh") == 1);
        } catch (Exception e) {
            Logger.warn("无logo开关字段返回");
        }
	    
	    editor.commit();
	}

}
