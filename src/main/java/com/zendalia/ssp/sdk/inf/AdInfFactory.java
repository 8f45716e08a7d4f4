package com.zendalia.ssp.sdk.inf;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.support.annotation.Keep;

import com.welvilio.agent.android.instrumentation.Instrumented;
import com.zendalia.ssp.base.core.lockscreen.LockScreenManager;
import com.zendalia.ssp.base.module.ModuleManager;
import com.zendalia.ssp.base.utils.Logger;

import java.util.Map;

import org.json.JSONObject;

/**
 * Process-wide singleton that loads the ad implementations through ModuleManager and rebuilds them
 * when a newer module is installed.
 */
@Instrumented
public class AdInfFactory {
	private static AdInfFactory instance;

	private Context appContext;
	private String appId;
	private boolean sandbox;
	private String channel;
	private boolean secureMode = false;
	private Handler handler;

	private int netType;

	private ModuleManager moduleManager;
	private AdManager adManager;
	private AdUtils adUtils;
	private LockScreenManager lockAdManager;
	public static String moduleName = "ssp";

	private AdInterfaceUpdateListener updateListener;

	private AdInfFactory() {
	}

	@Keep
	public static synchronized AdInfFactory getInstance() {
		if (instance == null) {
			instance = new AdInfFactory();
			Logger.info("AdInfFactory.getInstance: created new AdInfFactory "
					+ "");
		}
		return instance;
	}

	/**
	 * 设置网络类型
	 */
	@Keep
	public void setmNetType(int mNetType) {
		this.netType = mNetType;
		Logger.warn("AdInfFactory.getInstance: setmNetType  netType:" + mNetType);
		// This also creates the lock screen manager on first use, with a null context if attach
		// has not run yet.
		getLockAdManager().setNetType(mNetType);
	}

	@Keep
	public void attach(Context context, String appId, boolean sandbox) {
		// The defaults are an empty channel, net type 2 and secure mode off.
		attach(context, appId, sandbox, "", 2, false);
	}

	@Keep
	public void attach(Context context, String appId, boolean sandbox,
			boolean securemode) {
		attach(context, appId, sandbox, "", 2, securemode);
	}

	@Keep
	public void attach(Context context, String appid, boolean sandbox,
			int netType) {
		Logger.debug("AdInfFactory.attach: netType: "
				+ netType);
		attach(context, appid, sandbox, "", netType, false);
	}

	@Keep
	public void attach(Context context, String appId, boolean sandbox,
			String channel, int netType, boolean secureMode) {
		Logger.debug("AdInfFactory.attach: mContext " + appContext);
		// Only the first attach with a non-null context has any effect; every later call is
		// ignored, even with a different appId.
		if (appContext == null && context != null) {
			appContext = context.getApplicationContext();

			this.appId = appId;
			this.sandbox = sandbox;
			this.secureMode = secureMode;
			this.channel = channel;
			this.netType = netType;
			// The handler is bound to the calling thread's looper, so attach must be called on a
			// thread that has one, normally the main thread.
			handler = new Handler();

			moduleManager = new ModuleManager(context);
			Logger.debug("AdInfFactory.attach: created new ModuleManager "
					+ moduleManager);

			// These interface names are shared between the host and the loaded module so that both
			// sides see the same classes and the casts in createImpl work.
			moduleManager.setSharedClasses("ssp",
					new String[] { "com.zendalia.ssp.sdk.inf.AdManager",
							"com.zendalia.ssp.sdk.inf.AdUpgradeListener",
							"com.zendalia.ssp.sdk.inf.AdUtils",
							"com.zendalia.ssp.sdk.inf.AdUtils$NetEnvironment",
							"com.zendalia.ssp.sdk.inf.SplashAd",
							"com.zendalia.ssp.sdk.inf.InsertAd",
							"com.zendalia.ssp.sdk.inf.BannerAd",
							"com.zendalia.ssp.sdk.inf.NativeAd",
							"com.zendalia.ssp.sdk.inf.NativeAd$NativeResponse",
							"com.zendalia.ssp.sdk.inf.NativeAd$BindDataProxy",
							"com.zendalia.ssp.sdk.inf.NativeAdListener",
							"com.zendalia.ssp.sdk.inf.SearchAd",
							"com.zendalia.ssp.sdk.inf.SearchAd$SearcheResponse",
							"com.zendalia.ssp.sdk.inf.SearchAd$BindDataProxy",
							"com.zendalia.ssp.sdk.inf.SearchAdListener",
							"com.zendalia.ssp.base.core.frame.listeners.AdShareClickListener",
							"com.zendalia.ssp.base.core.sdk.CommonAd.CommonAd",
							"com.zendalia.ssp.base.core.request.ad.listener.IGetDownLoadUrlListener",
							"com.zendalia.ssp.sdk.listener.AdListener",
							"com.zendalia.ssp.sdk.inf.LockScreenAd",
							"com.zendalia.ssp.sdk.inf.LockScreenAdListener",
							"com.zendalia.ssp.sdk.inf.LockScreenAd$LockScreenResponse" });
		}
	}


	@Keep
	public void setUpdateListener(AdInterfaceUpdateListener l) {
		updateListener = l;
	}

	/**
	 * Drops the current implementations after a module upgrade; the next getAdManager builds them
	 * again from the new module and inits them.
	 */
	private void invalidateAdInf() {
		if (adManager != null) {
			Logger.info("AdInfFactory.invalidateAdInf: destroy old AdManager "
					+ adManager);
			adManager.onDestroy();
			adManager = null;
		}

		if (adUtils != null) {
			adUtils = null;
		}

		if (lockAdManager != null) {
			// Cleared before restart so that the lock screen manager starts again.
			lockAdManager.started = false;
			lockAdManager.restart();
		}

		getAdManager();
	}

	/**
	 * 获取锁屏广告管理器.
	 */
	@Keep
	public LockScreenManager getLockAdManager() {
		if (lockAdManager != null) {
			return lockAdManager;
		} else {
			lockAdManager = new LockScreenManager(appContext);
			return lockAdManager;
		}
	}

	/**
	 * 获取广告管理器.
	 */
	@Keep
	public AdManager getAdManager() {
		Logger.debug("AdInfFactory.getAdManager: created new AdManager "
				);
		if (adManager == null) {
			Logger.debug("AdInfFactory.getAdManager: mMM "
					+ moduleManager);
			adManager = moduleManager.createImpl(moduleName,
					AdManager.class, null, null, null);
			Logger.debug("AdInfFactory.getAdManager: created new AdManager "
					+ adManager + " @ "
					+ adManager.getClass().getClassLoader());

			// The log line above already dereferences adManager, so a null result fails there
			// before this check.
			if (adManager != null) {
				adManager.setAdUpgradeListener(new AdUpgradeListener() {
					@Override
					public void upgradeAvailable(String name, final String path) {
						Logger.info("AdInfFactory.upgradeAvailable: install module " + name + " " + path);
						moduleManager.installModule(moduleName, path, name,
								null, false);
						// The installation runs on the callback's thread, while invalidation and
						// the listener are posted to the handler's thread.
						handler.post(new Runnable() {
							@Override
							public void run() {
								invalidateAdInf();

								if (updateListener != null) {
									updateListener.onUpdated(path);
								}
							}
						});
					}
				});

				adManager.init(appContext, appId, sandbox, channel, netType, secureMode);
			}
		}

		Logger.debug("getAdManager: " + adManager + " @ "
				+ adManager.getClass().getClassLoader());
		return adManager;
	}

	/**
	 * 获取工具类.
	 */
	@Keep
	public AdUtils getAdUtils() {
		if (adUtils == null) {
			adUtils = moduleManager.createImpl(moduleName,
					AdUtils.class, null, null, null);
			Logger.info("AdInfFactory.getAdUtils: created new AdUtils "
					+ adUtils + " @ "
					+ adUtils.getClass().getClassLoader());
		}
		return adUtils;
	}

	/**
	 * 创建SplashAd对象，用于请求开屏页广告数据
	 * 
	 * @param activity 开屏页所在的activity 
	 * @param target 默认打开的activity
	 * @param adSlotId 广告位ID
	 */
	@Keep
	public SplashAd createSplashAd(Activity activity, Class target,
			String adSlotId) {

		Logger.info("AdInfFactory.createSplashAd adSlotId:" + adSlotId);

		// The class list has to match an implementation constructor in the same order as the
		// arguments.
		SplashAd ad = moduleManager.createImpl(moduleName,
				SplashAd.class, null, new Class[] { Activity.class,
						Class.class, String.class }, new Object[] { activity,
						target, adSlotId });
		Logger.info("AdInfFactory.createSplashAd: created " + ad);

		return ad;
	}

	/**
	 * 在不绑定activity的情况下，创建SplashAd对象，用于请求开屏页广告数据
	 * 
	 * @param adSlotId 广告位ID
	 */
	@Keep
	public SplashAd createSplashAd(String adSlotId) {

		Logger.info("AdInfFactory.createSplashAd adSlotId:" + adSlotId);

		SplashAd ad = moduleManager.createImpl(moduleName,
				SplashAd.class, null, new Class[] { String.class },
				new Object[] { adSlotId });
		Logger.info("AdInfFactory.createSplashAd: created " + ad);

		return ad;
	}

	/**
	 * 创建InsertAd对象，用于请求插页广告数据
	 *
	 * @param activity 广告所在的activity
	 * @param adSlotId 广告位ID
	 */
	@Keep
	public InsertAd createInsertAd(Activity activity, String adSlotId) {
		Logger.info("AdInfFactory.createInsertAd adSlotId:" + adSlotId);
		InsertAd ad = moduleManager.createImpl(moduleName,
				InsertAd.class, null, new Class[] { Activity.class,
						String.class }, new Object[] { activity, adSlotId });

		Logger.info("AdInfFactory.createInsertAd: created " + ad);
		return ad;
	}

	/**
	 * 创建锁屏广告对象
	 *
	 * @param adSlotId 广告位ID
	 */
	@Keep
	public LockScreenAd createLockScreenAd(String adSlotId) {
		Logger.debug("AdInfFactory.createInsertAd adSlotId:" + adSlotId + ",this:" + this.getClass().getClassLoader());
		LockScreenAd ad = moduleManager.createImpl(moduleName,
				LockScreenAd.class, null, new Class[] { String.class },
				new Object[] {  adSlotId });

		Logger.info("AdInfFactory.createInsertAd: created " + ad);
		return ad;
	}

	/**
	 * 创建BannerAd对象，用于请求Banner广告数据
	 * 
	 * @param activity Banner广告所在的activity
	 * @param adSlotId 广告位ID
	 */
	@Keep
	public BannerAd createBannerAd(Activity activity, String adSlotId) {
		Logger.info("AdInfFactory.createBannerAd " + activity + ", " + adSlotId);

		BannerAd ad = moduleManager.createImpl(moduleName,
				BannerAd.class, null, new Class[] { Activity.class,
						String.class }, new Object[] { activity, adSlotId });

		Logger.info("AdInfFactory.createBannerAd: created " + ad);
		return ad;
	}

	/**
	 * 创建BannerAd对象，用于请求Banner广告数据
	 * 
	 * @param activity Banner广告所在的activity
	 * @param adSlotId 广告位ID
	 */
	@Keep
	public BannerAd createBannerAd(Activity activity, String adSlotId,
			boolean closeable) {

		Logger.info("AdInfFactory.createBannerAd " + activity + ", "
				+ adSlotId + ", " + closeable);

		BannerAd ad = moduleManager.createImpl(moduleName,
				BannerAd.class, null, new Class[] { Activity.class,
						String.class, boolean.class }, new Object[] { activity,
						adSlotId, closeable });

		Logger.info("AdInfFactory.createBannerAd: created " + ad);
		return ad;
	}

	/**
	 * 创建BannerAd对象，用于请求Banner广告数据
	 *
	 * @param activity Banner广告所在的activity
	 * @param adSlotId 广告位ID
	 */
	@Keep
	public BannerAd createBannerAd(Activity activity, String adSlotId,
								   boolean closeable, String imei, Map<String,Object> extraData) {

		Logger.info("AdInfFactory.createBannerAd " + activity + ", "
				+ adSlotId + ", " + closeable);

		// A null or empty map is sent as an empty string; if JSON conversion fails, the error is
		// printed and the empty string is kept.
		String extraData_s = "";
		try {
			if (extraData != null && extraData.size()>0) {
				JSONObject jsonObj = new JSONObject(extraData);
				if (jsonObj != null) {
					extraData_s = jsonObj.toString();
				}
				if (extraData_s == null) {
					extraData_s = "";
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}

		// A null imei is sent as an empty string.
		if (imei == null){
			imei = "";
		}

		BannerAd ad = moduleManager.createImpl(moduleName,
				BannerAd.class, null, new Class[] { Activity.class,
						String.class, boolean.class ,String.class,String.class}, new Object[] { activity,
						adSlotId, closeable,imei,extraData_s });

		Logger.info("AdInfFactory.createBannerAd: created " + ad);
		return ad;
	}

	/**
	 * 创建NativeAd对象，用于请求自渲染广告数据
	 * 
	 * @param activity 广告所在的activity
	 * @param adSlotId 广告位ID
	 */
	@Keep
	public NativeAd createNativeAd(Activity activity, String adSlotId) {
		Logger.info("AdInfFactory.createNativeAd " + activity + ", "
				+ adSlotId);

		NativeAd ad = moduleManager.createImpl(moduleName,
				NativeAd.class, null, new Class[] { Activity.class,
						String.class }, new Object[] { activity, adSlotId });

		Logger.info("AdInfFactory.createNativeAd: created " + ad);
		return ad;
	}

	/**
	 * 创建SearchAd对象，用于请求搜索广告数据
	 * 
	 * @param activity 搜索广告所在的activity
	 * @param adSlotId 广告位ID
	 * @param keywords 关键字
	 */
	@Keep
	public SearchAd createSearchAd(Activity activity, String adSlotId,
			String keywords) {
		Logger.info("AdInfFactory.createSearchAd " + activity + ", "
				+ adSlotId + ", " + keywords);

		SearchAd ad = moduleManager.createImpl(moduleName,
				SearchAd.class, null, new Class[] { Activity.class,
						String.class, String.class }, new Object[] { activity,
						adSlotId, keywords });

		Logger.info("AdInfFactory.createSearchAd: created " + ad);
		return ad;
	}

	/**
	 * 需要进行二次加载时，调用此接口进行
	 */
	@Keep
	public interface AdInterfaceUpdateListener {
		public void onUpdated(String filePath);
	}

}
