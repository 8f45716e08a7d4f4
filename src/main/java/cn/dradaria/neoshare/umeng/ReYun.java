/*
 * Wraps an analytics SDK in a single enum instance. Each public method first runs the lazy setup
 * in initReYunSDK, then forwards one event. Most events are posted to one background
 * HandlerThread, so those SDK calls run in posting order off the caller's thread. The init flag,
 * handler and thread are shared state created on the first call.
 */
package cn.dradaria.neoshare.umeng;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import cn.dradaria.neoshare.constants.ApiConfig;
import cn.dradaria.neoshare.constants.BuildConfig;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.login.model.AccountInfo;
import cn.dradaria.neoshare.utils.NeoLog;

import com.dradaria.reyun.sdk.ReYunSDK;

import java.util.HashMap;
import java.util.Map;

public enum ReYun {
	INSTANCE;

	private static final String TAG = ReYun.class.getSimpleName();

	/**
	 * Null until initReYunSDK runs; every method that posts calls init first, so the post never
	 * sees a null handler.
	 */
	private Handler mHandler;
	private HandlerThread mHandlerThread;

	// Lazily sets up the SDK and its worker thread on first use
	private void initReYunSDK(Context context) {
		if (!init) {
			// Set before the setup work, so any later call skips the whole block.
			init = true;

			mHandlerThread = new HandlerThread("reyun");
			mHandlerThread.start();
			mHandler = new Handler(mHandlerThread.getLooper());

			ReYunSDK.setEnvironment(getReYunEnv());
			if (BuildConfig.isDebug()) {
				NeoLog.info(TAG, "initReYunSDK setSendBySelf");
				ReYunSDK.getInstance().setSendBySelf(true);
			}

			// Stays null when nobody is logged in, so the SDK starts without an account.
			String account = null;
			if (AccountPrefs.isLoggedIn(context)) {
				account = AccountPrefs.getAppUid(context);
			}

			// The application context is passed, not the caller's, so the SDK is not handed an
			// Activity.
			ReYunSDK.getInstance().init(context.getApplicationContext(), ApiConfig.appSecret, ApiConfig.appId, getStatisticChannel(context), account);
			NeoLog.info(TAG, "initReYunSDK :" + AccountPrefs.getAppUid(context));
		}
	}

	/**
	 * Returns the UMENG_CHANNEL manifest meta-data value. Any exception, such as a missing
	 * metaData bundle, is swallowed and gives null.
	 */
	private String getStatisticChannel(Context c) {
		String tag = null;
		ApplicationInfo appInfo = null;
		try {
			appInfo = c.getPackageManager().getApplicationInfo(c.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = appInfo.metaData;
			tag = bundle.getString("UMENG_CHANNEL");
			NeoLog.info(TAG, "getStatisticChannel channel ; " + tag);
		} catch (Exception e) {
		}
		return tag;
	}

	private ReYunSDK.Environment getReYunEnv() {
		// Release is the default, so any serverEnv value not listed below maps to Release.
		ReYunSDK.Environment env = ReYunSDK.Environment.Release;
        switch (BuildConfig.serverEnv) {
            case TEST_DEV:
				env = ReYunSDK.Environment.Debug;
                break;
            case TEST_INTERGRATION:
				env = ReYunSDK.Environment.Test;
                break;
            case RELEASE:
				env = ReYunSDK.Environment.Release;
                break;
        }
		
		NeoLog.info(TAG, "getReYunEnv:" + env.name());

		return env;
	}

	/**
	 * Unlike the other event methods, this call runs on the caller's thread, not the worker.
	 */
	public void trackSessionEnd(Context context, String eventName) {
		initReYunSDK(context);
		NeoLog.info(TAG, "trackSessionEnd eventName=" + eventName);
		ReYunSDK.getInstance().trackSessionEnd(eventName);
	}

	public void sendDataAfterLogin(Context context, final AccountInfo accountInfo) {
		initReYunSDK(context);
		NeoLog.info(TAG, "sendDataAfterLogin");

		// Runs on the caller's thread before the account post below is queued, so the user id is
		// already set when setAccountId runs.
		ReYunSDK.getInstance().setUserId(accountInfo.getUser().getUserId());

		final Map<String, Object> map = new HashMap<String, Object>();
		map.put("uid", accountInfo.getUser().getUserId());
		map.put("username", accountInfo.getUser().getName());
		map.put("nickname", accountInfo.getUser().getNickname());
		map.put("user_image", accountInfo.getUser().getAvatarUrl());
		// Always sent as the string "1".
		map.put("is_actived", "1");
		map.put("sex", accountInfo.getUser().getSex());
		map.put("region", accountInfo.getUser().getArea());
		NeoLog.info(TAG, "reYun: " + map.toString());

		mHandler.post(new Runnable() {
			@Override
			public void run() {
				ReYunSDK.getInstance().setAccountId(accountInfo.getUser().getUserId(), map);
			}
		});
	}

	public void logout(Context context) {
		initReYunSDK(context);
		NeoLog.info(TAG, "setAccountId");

		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// An empty id and null map clear the account in the SDK.
				ReYunSDK.getInstance().setAccountId("", null);
			}
		});
	}

	public void onResume(Context context) {
		initReYunSDK(context);
		// Copied to a final local so the anonymous Runnable can capture it; the class's simple
		// name becomes the session name, e.g. MainActivity.
		final Context c = context;
		NeoLog.info(TAG, "onResume:" + context.getClass().getSimpleName());
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				ReYunSDK.getInstance().trackSessionStart(c.getClass().getSimpleName());
			}
		});
	}

	public void onPause(Context context) {
		initReYunSDK(context);
		final Context c = context;
		NeoLog.info(TAG, "onPause:" + context.getClass().getSimpleName());
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				ReYunSDK.getInstance().trackSessionEnd(c.getClass().getSimpleName());
			}
		});
	}

	public void trackCustomEvent(Context context, final String eventName, final Map<String, Object> extra) {
		initReYunSDK(context);
		NeoLog.info(TAG, "trackCustomEvent eventName=" + eventName);
		if (extra != null) {
			NeoLog.info(TAG, "trackCustomEvent extra=" + extra);
		}

		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Every custom event goes out as a count of "1"; extra may be null.
				ReYunSDK.getInstance().trackCustomEvent(eventName, "count", "1", extra);
			}
		});
	}

	public void onPush(Context context) {
		initReYunSDK(context);
		final Context c = context;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				long currentTime = System.currentTimeMillis();
				String account = null;
				// Login state is read when the task runs on the worker, not when onPush was
				// called.
				if (AccountPrefs.isLoggedIn(c)) {
					account = AccountPrefs.getAppUid(c);
				}
				// end time is a random moment within the next five minutes
				ReYunSDK.getInstance().trackPush(account, currentTime, currentTime + (int) (Math.random() * 5 * 60 * 1000));
			}
		});
	}

	public void onPushSpecialMsg(Context context) {
		initReYunSDK(context);
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				ReYunSDK.getInstance().setPushTarget("NewFragmentTabsActivity");
			}

		});
	}

	/**
	 * Only initReYunSDK reads or writes this flag.
	 */
	boolean init = false;
}
