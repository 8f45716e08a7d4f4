/*
 * Starts each kind of ad from static calls: a splash ad the caller already built, a splash ad
 * built here with a forced display time, an interstitial, and a banner placed at a gravity over
 * the activity's content. Every public entry first calls checkInit, which throws unless AdManager
 * reports it is initialized, so AdManager.init must run before any of them. The splash and
 * interstitial paths pass the listener to onAdReach and then call reportDownloadTimeout, while the
 * banner path only calls onAdReach before attaching its view.
 */
package com.zendalia.ssp.sdk.ad;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.FrameLayout;

import com.zendalia.ssp.base.utils.Logger;
import com.zendalia.ssp.base.utils.SdkUtils;
import com.zendalia.ssp.sdk.AdManager;
import com.zendalia.ssp.sdk.listener.AdEventListener;

/**
 * sdk广告启动类
 * 包含：
 * 1.开屏
 * 2.插屏
 * 3.自定义位置广告
 */
public final class AdLauncher {

	/**
	 * 开屏广告展现
	 */
	public static void showSplashAd(Activity activity, SplashAdImpl splashAdImpl, AdEventListener listener) {
		// checkInit throws instead of reporting through the listener, so a missing init surfaces
		// as a crash even when a listener is given.
		checkInit();
		Logger.info("showSplashAd");
		if (activity == null || splashAdImpl == null) {
			Logger.error("参数中有空参！");
			// The listener is optional; with a null listener the bad-argument case is only logged,
			// and -1281 is the code used for null arguments.
			if(listener!=null){
				listener.onAdFailed("参数中有空参！",-1281);
			}
			return;
		}
		Logger.info("showSplashAd");
		splashAdImpl.onAdReach(listener);
		splashAdImpl.reportDownloadTimeout();
	}
	
	
	/**
	 * Builds an explicit Intent to mainCls and hands it to startActivityLater; if either argument
	 * is null, nothing is launched and the user stays on the current screen.
	 */
	private static void startActivityDelayed(final Activity activity, final Class mainCls) {
		if (activity == null || mainCls == null) {
			return;
		}
		Intent intent = new Intent(activity, mainCls);
		startActivityLater(activity, intent);
	}

	private static void startActivityLater(final Activity activity, final Intent intent) {
		if (activity == null || intent == null) {
			return;
		}
		// The launch runs 2000 ms later on the main thread and is skipped if the activity is
		// finishing by then, so a user who leaves within those two seconds is not sent on.
		SdkUtils.postToMainThreadDelayed(new Runnable() {
			@Override
			public void run() {
				if (!activity.isFinishing()) {
					activity.startActivity(intent);
				}
			}
		}, 2000);
	}
	
	/**
	 * 带强制显示时间的开屏
	 * @param activity 请求广告Activity
	 * @param mainCls 参数有误时 跳转进的Activity
	 * @param delay 强制显示时间
	 */
	public static void showAdWithDelay(Activity activity, final Class mainCls, String adId, AdEventListener listener, int delay) {
		checkInit();
		// On bad arguments the listener still gets -1281 and the fallback activity is still
		// scheduled; with a null activity, startActivityDelayed returns at once and nothing is
		// launched.
		if (activity == null || TextUtils.isEmpty(adId)) {
			Logger.error("参数中有空参！");
			if(listener!=null){
				listener.onAdFailed("参数中有空参！",-1281);
			}
			startActivityDelayed(activity, mainCls);
			return;
		}
		SplashAdImpl splashAd = new SplashAdImpl(activity, mainCls, adId);
		splashAd.setShowDuration(delay);
		splashAd.onAdReach(listener);
		splashAd.reportDownloadTimeout();
	}

	/**
	 * 插屏广告展现
	 */
	public static void showAd(Activity activity, String adId, AdEventListener listener) {
		checkInit();
		// Unlike the splash paths, bad arguments here only log, and the listener is never told.
		if (activity == null || TextUtils.isEmpty(adId)) {
			Logger.error("参数中有空参！");
			return;
		}
		InsertAd insertAd = new InsertAd(activity, adId);
		insertAd.onAdReach(listener);
		insertAd.reportDownloadTimeout();
	}

	/**
	 * 自定义广告展现
	 * @param adId 广告id
	 * @param gravity 显示位置。插到当前视图中
	 */
	public static void showAdAtGravity(Activity activity, String adId, int gravity, AdEventListener listener) {
		checkInit();
		if (activity == null || TextUtils.isEmpty(adId)) {
			Logger.error("参数中有空参！");
			return;
		}
		BannerAd bannerAd = new BannerAd(activity, adId);
		bannerAd.onAdReach(listener);
		AbstractAd.AbstractAdView container = (AbstractAd.AbstractAdView) bannerAd.getAdView();
		FrameLayout.LayoutParams bannerParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		
		// The gravity is used unchanged, so for example Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL
		// pins the wrap_content banner at bottom centre, on top of the activity's existing
		// content.
		bannerParams.gravity = gravity;
		activity.addContentView(container, bannerParams);
	}

	private static void checkInit() {
		if (!AdManager.isInitialized()) {
			throw new RuntimeException("AdManager.init() not call");
		}
	}

}
