package com.zendalia.ssp.sdk.inf;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Keep;

import com.zendalia.ssp.base.core.frame.callback.ImageLoadCallback;
import com.zendalia.ssp.base.core.lockscreen.cache.AdSnapshot;
import com.zendalia.ssp.base.core.lockscreen.cache.CacheEntry;
import com.zendalia.ssp.sdk.listener.AdEventListener;

import java.util.ArrayList;

/**
 * 广告管理器，主要用于初始化与广告展示.
 */
@Keep
public interface AdManager {

	/**
	 * Receives notice of an available upgrade; the factory installs the new module and then
	 * rebuilds this manager.
	 */
	public void setAdUpgradeListener(AdUpgradeListener l);

	/**
	 * Called when the manager is replaced after an upgrade.
	 */
	public void onDestroy();

	/**
	 * 初始化广告
	 *
	 * @param context
	 * @param appid
	 *            应用ID
	 * @param sandbox
	 *            是否为测试模式
	 */
	public boolean init(Context context, String appid, boolean sandbox);

	/**
	 * 初始化广告
	 *
	 * @param context
	 * @param appid
	 *            应用ID
	 */
	public boolean init(Context context, String appid);

	/**
	 * 初始化广告 可设置渠道以及网络类型
	 *
	 * @param context
	 * @param appid
	 *            应用ID
	 * @param sandbox
	 *            是否为测试模式
	 * @param channelId
	 *            渠道ID
	 * @param netType
	 *            广告请求网络类型
	 */
	public boolean init(Context context, String appid, boolean sandbox,
			String channelId, int netType);

	/**
	 * 初始化广告 可设置是否采用加密 以及网络类型
	 *
	 * @param context context
	 * @param appid 应用ID
	 * @param sandbox 是否为测试模式
	 * @param channelId 渠道ID
	 * @param netType 广告请求网络类型
	 * @param secureMode 加密模式
	 */
	public boolean init(Context context, String appid, boolean sandbox, String channelId ,int netType, boolean secureMode);

	/**
	 * 显示开屏页广告
	 *
	 * @param activity 开屏页所在的activity
	 * @param target 目标容器
	 * @param adSlotId 广告位ID
	 */
	public void showSplashAd(Activity activity, Class target,
			String adSlotId);

	/**
	 * 显示开屏页广告
	 *
	 * @param activity
	 *            广告所在的activity
	 * @param target
	 *            点击跳转目标容器
	 * @param adSlotId
	 *            广告位ID
	 * @param adListener
	 *            广告状态监听器
	 */
	public void showSplashAd(Activity activity, Class target,
			String adSlotId, AdEventListener adListener);

	/**
	 * 显示开屏页广告
	 *
	 * @param activity
	 *            广告所在的activity
	 * @param target
	 *            点击跳转目标容器
	 * @param adSlotId
	 *            广告位ID
	 * @param adListener
	 *            广告状态监听器
	 * @param timeout
	 *            超时时间
	 */
	public void showSplashAd(Activity activity, Class target,
			String adSlotId, AdEventListener adListener, int timeout);

	/**
	 * 显示开屏页广告
	 *
	 * @param activity 开屏所在的activity
	 * @param splashAd 开屏广告
	 */
	public void showSplashAd(Activity activity, SplashAd splashAd);

	/**
	 * 显示开屏页广告
	 *
	 * @param activity
	 * @param splashAd
	 * @param adListener
	 */
	public void showSplashAd(Activity activity, SplashAd splashAd,
							 AdEventListener adListener);

	/**
	 * 显示插屏广告
	 *
	 * @param activity
	 *            广告所在的activity
	 * @param adSlotId
	 *            广告位ID
	 */
	public void showInsertAdView(Activity activity, String adSlotId);

	/**
	 * 显示插屏广告
	 *
	 * @param activity
	 *            广告所在的activity
	 * @param adSlotId
	 *            广告位ID
	 * @param adListener
	 *            广告状态监听器
	 */
	public void showInsertAdView(Activity activity, String adSlotId,
			AdEventListener adListener);

	/**
	 * 显示banner广告
	 *
	 * @param activity
	 *            广告所在的activity
	 * @param adSlotId
	 *            广告位ID
	 * @param adStyle
	 *            banner广告的显示类型
	 */
	public void showBanner(Activity activity, String adSlotId, int adStyle);

	/**
	 * 显示banner广告
	 *
	 * @param activity
	 *            广告所在的activity
	 * @param adSlotId
	 *            广告位ID
	 * @param adStyle
	 *            banner广告的显示类型
	 * @param adListener
	 *            广告状态监听器
	 */
	public void showBanner(Activity activity, String adSlotId, int adStyle,
			AdEventListener adListener);

	/**
	 * 创建基于webview的广告对象，此接口仅供内部使用！
	 */
	public CacheEntry generateWebAd(String mObject);

	/**
	 * 取正在下载的广告项目，此接口仅供内部使用！
	 *
	 */
	public CacheEntry getDownloadingCommonAdItem(String native_trace);

	/**
	 * ssp请求nativead，此接口仅供内部使用！
	 *
	 */
	public void reqNativeAd(final NativeAd nativeAd,
			final NativeAdListener listener);

	/**
	 * ssp请求searchad，此接口仅供内部使用！
	 *
	 */
	public void reqSearchAd(SearchAd searchAd,
			SearchAdListener searchADListener);

	public void crashTest();

	public boolean isAdInit();

	public void reportErrorCach();

	public void setAppid(String appid);

	/**
	 * The trace id is passed through unchanged to pick the cached ads.
	 */
	public ArrayList<CacheEntry> generateCommonAd(String opt_native_trace_id);

	public void setAdShareClickListener(ImageLoadCallback adShareCallback);

	public ImageLoadCallback getAdShareClickListener();

	public AdSnapshot getChargeAd();

}
