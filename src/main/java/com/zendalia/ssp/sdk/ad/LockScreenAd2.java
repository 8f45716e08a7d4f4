/*
 * Lock-screen ad that hands its data to a LockScreenListener rather than drawing a view of its own
 * (createView returns null). init first serves an unexpired ad from AdCache. Otherwise it requests
 * a new one when the network type allows it and the stored interval has passed; the loaded ad is
 * wrapped in LockScreenAdInfo, its image fetched and both passed to the listener. showLockAd
 * tracks the show and, once the recheck interval has passed, asks the server whether the ad is
 * still valid; if not, it clears the cache and requests again. getAd returns the wrapper only
 * while its image file exists and it has not expired.
 */
package com.zendalia.ssp.sdk.ad;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;

import com.welvilio.agent.android.instrumentation.Instrumented;
import com.welvilio.agent.android.instrumentation.JSONObjectInstrumentation;
import com.zendalia.ssp.base.core.ad.request.AdCache;
import com.zendalia.ssp.base.core.ad.request.ConfigRequest;
import com.zendalia.ssp.base.core.callback.StringCallback;
import com.zendalia.ssp.base.core.ad.request2.AdData;
import com.zendalia.ssp.base.core.common.Config;
import com.zendalia.ssp.base.core.common.ConstantPool;
import com.zendalia.ssp.base.core.view.media.ImageFetcher;
import com.zendalia.ssp.base.utils.BuildInfo;
import com.zendalia.ssp.base.utils.IoUtils;
import com.zendalia.ssp.base.utils.Logger;
import com.zendalia.ssp.base.utils.NetworkUtils;
import com.zendalia.ssp.base.utils.SdkUtils;
import com.zendalia.ssp.base.utils.UrlUtils;
import com.zendalia.ssp.sdk.AdManager;
import com.zendalia.ssp.sdk.listener.LockScreenListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 锁屏广告
 */
@Instrumented
public final class LockScreenAd2 extends AbstractAd {
	/**
	 * Set on the first init call; later calls skip the cache check and go straight to the network
	 * and interval checks.
	 */
	private boolean initialized = false;
	private Context appContext;
	/**
	 * Filled lazily by getViewSize2 and reused after that.
	 */
	private int[] screenSize = null;
	/**
	 * Host-facing view of one AdData, plus the local path of its cached image.
	 */
	public class LockScreenAdInfo {
		private AdData ad;
		/**
		 * Stays empty until loadImage succeeds or getAd finds the cached file.
		 */
		private String localPath = "";

		LockScreenAdInfo(AdData ad) {
			this.ad = ad;
		}

		public AdData getAd() {
			return ad;
		}

		public String getMaterialId() {
			return ad != null && ad.material != null ? ad.material.title : "";
		}

		public String getMaterialUrl() {
			return ad != null && ad.material != null ? ad.material.description : "";
		}

		public String getClickUrl() {

			String url = "";
			if (ad != null) {
				if (!TextUtils.isEmpty(ad.dspName)) {
					url = ad.dspName;
				} else if (ad.requestType == 2) {
					url = ad.pageUrl;
					Logger.debug("getClickUrl  start toAppStore start ad.dl_type:" + ad.loadCount);
					url = "market://details?id=";
					if (ad.loadCount == 2) {
						url = url + ad.pageUrl + "&startDownload=true";
					} else {
						url = url + ad.pageUrl + "&startDownload=false";
					}

				} else {
					url = ad.dspName;
				}
			}
			return url;
		}

		public int getActionType() {
			return ad != null ? ad.requestType : 0;
		}

		public String getAdLabel() {
			// Sequence 2 and 3 map to two label strings and anything else gives an empty label;
			// unlike most getters here, ad must be non-null.
			String str = "";
			if (ad.sequence == 2) {
				str = "广告";
			} else if (ad.sequence == 3) {
				str = "推广";
			}
			return str;
		}

		public int getWidth() {
			return ad != null && ad.material != null ? ad.adWidth : 0;
		}

		public int getHeight() {
			return ad != null ? ad.adHeight : 0;
		}

		public int getDisplayTime() {
			return ad != null ? ad.adHeight : 0;
		}

		public String getRequestId() {
			// Reads the request ID stored in shared preferences rather than from the ad, giving an
			// empty string when none is stored.
			SharedPreferences sp = SdkUtils.getAdInfoPrefs();
			return sp.getString("sp_request_id", "");
		}

		public String getImageUrl() {
			String imgUrl = ad.material.imageUrl;
			return imgUrl == null ? "" : imgUrl;
		}

		public String getLocalPath() {
			return localPath;
		}

		public void setLocalPath(String path) {
			localPath = path;
		}

		public Bitmap loadImage() {
			// On a successful fetch the local path becomes the cache directory plus the
			// URL-derived file name and ".0", the same form getAd checks for. Null is returned
			// when there is no URL or the fetch fails.
			if (ad != null && ad.material != null) {
				String imgUrl = ad.material.imageUrl;
				if (!TextUtils.isEmpty(imgUrl)) {
					Bitmap bmp = ImageFetcher.loadBitmap(imgUrl);
					if (bmp != null) {
						localPath = IoUtils.getCacheDir() + UrlUtils.toFileName(imgUrl) + ".0";
						return bmp;
					}
				}
			}
			return null;
		}

	}

	@Override
	protected AdView createAdView(Context context) {
		return createView(context);
	}

	private String adSlotId;
	private LockScreenListener listener;

	public LockScreenAd2(Activity activity, String adslotid) {

		super(activity, adslotid, ConstantPool.AdType.LOCKAD, "");

		adSlotId = adslotid;
	}

	protected AbstractAdView createView(Context context) {
		return null;
	}

	@Override
	protected void onAdClosed(int reason) {
	}

	@Override
	protected String getDefaultImg() {
		return null;
	}

	@Override
	protected void onBeforeShow() {
	}

	@Override
	public void onAdListLoaded(List<AdData> ads) {
		Logger.debug("---request Lockscreen Ad getClassLoader:");

		// parseAd also stores the first usable ad in adData and in AdCache.
		adData2 = parseAd(ads);

		if (adData2 == null) {
			Logger.debug("---request Lockscreen Ad mParseData is null");
		} else {
			// The image is fetched on the calling thread and may be null; the listener is still
			// told the ad is online.
			Bitmap bp = adData2.loadImage();

			if (adData2 != null) {
				if (listener != null)
					listener.onImageLoaded(adData2, bp, true);
			}
		}
	}
	
	private int[] getViewSize2() {
		if (screenSize == null || screenSize.length == 0) {
			screenSize = SdkUtils.getScreenSize(false);
		}
		return screenSize;
	}

	@Override
	public void onAdError(String msg, int code) {
		super.onAdError(msg, code);
	}

	private boolean checkNetwork() {
		// The network type comes from AdCache's version field, which setNetType writes; 0 means no
		// request is allowed.
		int netType = AdCache.getInstance().version;
		Logger.debug("---request checkNet netType:" + netType);
		if (netType == 0) {
			return false;
		}
		// Falls back to the SDK's application context when setContext has not supplied one.
		if (appContext == null && SdkUtils.getAppContext() != null) {
			appContext = SdkUtils.getAppContext();
		}
		boolean isRequest = NetworkUtils.isRequestAllowed(netType, appContext);
		Logger.debug("---request checkNet isRequest:" + isRequest);
		return isRequest;
	}

	LockScreenAdInfo adData2;

	public void init(LockScreenListener listener) {
		Logger.debug("---request Lockscreen Ad getClassLoader:" + getClass().getClassLoader());

		this.listener = listener;

		Logger.debug("---request Lockscreen Ad mIsInit:" + initialized);
		if (!initialized) {
			initialized = true;
			// On the first call only, a cached ad is served without a network request in two
			// cases: its end time is 0 and its cost time is today, or its end time is still in the
			// future. expireTime is reset to now in both cases.
			adData = AdCache.getInstance().getAd();

			if (adData != null && adData.endTimeMs == 0) {
				if (BuildInfo.isSameDay(System.currentTimeMillis(), adData.costMs)) {
					AdCache.getInstance().expireTime = System.currentTimeMillis();

					Logger.debug("---mIsInit request Lockscreen Ad cache mAd.end_time:" + adData.endTimeMs + ",curtime:"
							+ System.currentTimeMillis());
					List<AdData> list = new ArrayList<AdData>();
					list.add(adData);
					onAdListLoaded(list);
					return;
				}
			} else if (adData != null && adData.endTimeMs > System.currentTimeMillis()) {
				AdCache.getInstance().expireTime = System.currentTimeMillis();

				Logger.debug("---mIsInit request Lockscreen Ad cache mAd.end_time:" + adData.endTimeMs + ",curtime:"
						+ System.currentTimeMillis());
				List<AdData> list = new ArrayList<AdData>();
				list.add(adData);
				onAdListLoaded(list);
				return;
			}
		}

		// Reached on later calls, or when the cache had nothing usable; a network type that
		// forbids requests stops here.
		boolean isRequest = checkNetwork();
		if (!isRequest) {
			Logger.debug("---requestAd checkNet only wifi:");
			return;
		}

		SharedPreferences sp = SdkUtils.getAdInfoPrefs();
		int time = sp.getInt("sp_request_interval", 0);
		Logger.debug("---request Lockscreen Ad time:" + time + ",requestTime:" + AdCache.getInstance().expireTime);

		// Requests when at least sp_request_interval milliseconds (0 if unset) have passed since
		// expireTime. Example: with an interval of 600000, an expireTime ten or more minutes ago
		// triggers a request.
		if (System.currentTimeMillis() - AdCache.getInstance().expireTime >= time) {
			Logger.debug("---request Lockscreen Ad net by time");
			requestAd(getViewSize2());
			try {
				// Background tasks are started only after a timed request; any failure is printed
				// and ignored.
				AdManager.startBackgroundTasks(SdkUtils.getAppContext());
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// Within the interval, only a cached ad whose end time has passed leads to a request,
			// and an end time of 0 counts as passed here. A still-valid or missing ad is left as
			// it is.
			adData = AdCache.getInstance().getAd();
			Logger.debug("---request Lockscreen Ad:" + adData);
			if (adData != null && adData.endTimeMs > System.currentTimeMillis()) {
				Logger.debug("---request Lockscreen Ad cache mAd.end_time:" + adData.endTimeMs + ",curtime:"
						+ System.currentTimeMillis());
			} else if (adData != null && adData.endTimeMs <= System.currentTimeMillis()) {
				Logger.debug("---request Lockscreen Ad net by ad out time mAd.end_time:" + adData.endTimeMs + ",curtime:"
						+ System.currentTimeMillis());
				requestAd(getViewSize2());
			}
		}
	}

	public void onViewClick(View view) {

	}

	public void handleClick(View view) {
		// A click clears closeable and tracks event 1, while showLockAd tracks event 0 on each
		// show.
		if (adData != null) {
			Logger.debug("---handleClick");
			adData.closeable = false;
			adLoader.trackAdEvent(adData, 1);
		}
	}

	public void setContext(Context context) {
		// Keeps the application context rather than the given one; null is ignored.
		if (context != null)
			appContext = context.getApplicationContext();

	}

	public void setNetType(int netType) {
		Logger.debug("--- Lockscreen setNetType:" + netType);
		AdCache.getInstance().version = netType;
	}

	public void showLockAd() {
		Logger.debug("---adShow Lockscreen Ad getClassLoader:" + getClass().getClassLoader());

		// Falls back to the cached ad; with none, nothing is tracked or checked.
		if (adData == null) {
			adData = AdCache.getInstance().getAd();
		}
		if (adData == null) {
			Logger.debug("---adShow request Lockscreen Ad net");
		} else {
			// Each show gets a fresh request ID and is tracked before the network check, so it is
			// recorded even when no validity check follows.
			String reqId = BuildInfo.generateId();
			adData.reqId = reqId;
			adData.displayed = false;
			adLoader.trackAdEvent(adData, 0);

			Logger.debug("---adShow mAd.mCheckTime:" + AdCache.getInstance().lastUpdateTime + ",curtime:"
					+ System.currentTimeMillis() + ",mAd.cache_time:" + adData.startTimeMs);
			boolean checkNet = checkNetwork();
			if (!checkNet) {
				Logger.debug("---adShow checkNet only wifi:");
				return;
			}
			// The server check runs only when more than startTimeMs has passed since the last
			// check and shownCount is 1. Example: with startTimeMs at 3600000, a last check two
			// hours ago sends the check.
			if (System.currentTimeMillis() - AdCache.getInstance().lastUpdateTime > adData.startTimeMs
					&& adData.shownCount == 1) {
				try {
					JSONObject json = new JSONObject();
					SharedPreferences sp = SdkUtils.getAdInfoPrefs();

					json.put("request_id", sp.getString("sp_request_id", ""));
					json.put("app_id", Config.appId);
					json.put("adslot_id", adSlotId);
					json.put("imp_id", "1");
					json.put("campaign_id", adData.extTag);
					// Both branches yield the JSON text, through the instrumentation wrapper since
					// json is a JSONObject.
					String str = (json instanceof JSONObject) ? JSONObjectInstrumentation
							.toString(json) : json.toString();
					Logger.debug("---adShow reqParam:" + str);
					ConfigRequest rs = new ConfigRequest(new StringCallback() {
						@Override
						public void onResult(String response) {
							// lastUpdateTime is set on every response, which restarts the interval
							// tested above.
							AdCache.getInstance().lastUpdateTime = System.currentTimeMillis();

							Logger.debug("---adShow RequestAdFlagProcessor result:" + response);
							// 没有 flag 字段时视为广告仍有效
							boolean result = true;
							try {
								JSONObject jObj = new JSONObject(response);
								if (jObj.has("flag")) {
									result = jObj.getBoolean("flag");
								}
								// When flag is false, the listener gets a null bitmap with
								// isOnline false, the cached image file is deleted, all cached ad
								// state is cleared and a new request is sent.
								if (!result) {
									Logger.debug("---request Lockscreen Ad net");

									if (listener != null)
										listener.onImageLoaded(adData2, null, result);

									if (adData2 != null) {
										File file = new File(adData2.getLocalPath());
										if (file != null && file.exists())
											file.delete();
									}
									clearAd();
									requestAd(getViewSize2());
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}, str);
					rs.execute();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Clears the wrapper and the raw ad both here and in AdCache, so neither init nor getAd can
	 * return the old ad.
	 */
	private void clearAd() {
		adData2 = null;
		adData = null;
		AdCache.getInstance().clearCache();
	}
	
	public LockScreenAdInfo getAd() {

		Logger.debug("---getAd");

		// Builds the wrapper from adData or, failing that, from AdCache, then requires the image
		// file at the cache path; a missing file drops the wrapper and returns null.
		if (adData2 == null) {
			if (adData != null) {
				Logger.debug("---getAd mAd not null");
				adData2 = new LockScreenAdInfo(adData);
			} else {
				Logger.debug("---getAd mAd is null");
				adData = AdCache.getInstance().getAd();
				if (adData != null) {
					Logger.debug("---getAd mAd cache not null");
					adData2 = new LockScreenAdInfo(adData);
				}
			}
			if (adData2 != null) {
				String imgPath = IoUtils.getCacheDir() + UrlUtils.toFileName(adData2.getImageUrl()) + ".0";
				if (TextUtils.isEmpty(imgPath)) {
					Logger.debug("---getAd mAd path is null");
					return null;
				} else {
					File file = new File(imgPath);
					if (file == null || !file.exists()) {
						Logger.debug("---getAd mAd file is not exists");
						adData2 = null;
						return null;
					} else
						adData2.setLocalPath(imgPath);

				}
			}
		}

		if (adData2 != null) {
			// Same expiry rules as init: an end time of 0 means valid only on the day of costMs,
			// otherwise valid until endTimeMs.
			if (adData2.getAd() != null && adData2.getAd().endTimeMs == 0) {
				if (!BuildInfo.isSameDay(System.currentTimeMillis(), adData2.getAd().costMs)) {
					Logger.debug("---ad is end time not same day");
					return null;
				} else {
					return adData2;
				}
			} else if (adData2.getAd() != null && adData2.getAd().endTimeMs > System.currentTimeMillis()) {
				return adData2;
			} else {
				Logger.debug("---ad is end time ");
				return null;
			}
		}
		return null;
	}

	private LockScreenAdInfo parseAd(List<AdData> ads) {
		LockScreenAdInfo adData2 = null;
		// The first ad with material wins and replaces the cached ad; ads without material are
		// skipped, and a list with none gives null.
		for (AdData ad : ads) {
			if (ad != null && ad.material != null) {
				adData = ad;
				AdCache.getInstance().setAd(ad);
				adData2 = new LockScreenAdInfo(ad);
				break;
			}
		}
		return adData2;
	}
}
