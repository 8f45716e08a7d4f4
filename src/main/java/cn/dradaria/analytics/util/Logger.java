/*
 * Writes messages to the Android log under the tag "Logger" or a caller-supplied tag, and drops
 * them silently unless DebugHelper.isTestMode() is true.
 */
package cn.dradaria.analytics.util;

import android.util.Log;

import cn.dradaria.analytics.core.AnalyticsConfig;

public class Logger {
	private static final String TAG = Logger.class.getSimpleName();

	public static void debug(String msg) {
		if(DebugHelper.isTestMode()) {
			Log.d(TAG, msg);
		}else {
			return;
		}
	}

	public static void info(String msg) {
		if(DebugHelper.isTestMode()) {
			Log.i(TAG, msg);
		}else {
			return;
		}
	}

	public static void error(String msg) {
		if(DebugHelper.isTestMode()) {
			Log.e(TAG, msg);
		}else {
			return;
		}
	}
	
	public static void debugTagged(String tag, String msg) {
		if(DebugHelper.isTestMode()) {
			Log.i(tag, msg);
		}else {
			return;
		}
	}

	public static void errorTagged(String tag, String msg) {
		if(DebugHelper.isTestMode()) {
			Log.e(tag, msg);
		}else {
			return;
		}
	}

	/**
	 * Unlike the other methods, this one is gated by AnalyticsConfig.enabled instead of test mode.
	 */
	public static void infoTagged(String tag, String msg) {
		if(AnalyticsConfig.enabled){
			Log.i(tag, msg);
		}else{
			return;
		}
	}
}
