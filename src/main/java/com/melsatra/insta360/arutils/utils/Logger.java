/*
 * Thin static wrappers over Android's Log that drop any call whose tag or message is null. Most
 * levels are also gated by the enabled flag, but error always logs.
 */
package com.melsatra.insta360.arutils.utils;

import android.util.Log;

public class Logger {

    /**
     * No shown code changes this flag, so every gated level stays active.
     */
    private static boolean enabled = true;

    /**
     * Returns early on the same guards but has no logging body after them.
     */
    public static void trace(String tag) {
        if (!enabled || tag == null) {
            return;
        }
    }

    public static void info(String tag, String str) {
    	if(enabled) {
			if(tag != null && str != null) {
				Log.i(tag, str);
			}
    	}
    }

	/**
	 * Unlike the other levels, this one ignores enabled.
	 */
	public static void error(String tag, String str) {
		if(tag != null && str != null) {
			Log.e(tag, str);
		}
	}

	public static void warn(String tag, String str) {
		if(enabled) {
			if(tag != null && str != null) {
				Log.w(tag, str);
			}
		}
	}

	public static void verbose(String tag, String str) {
		if(enabled) {
			if(tag != null && str != null) {
				Log.v(tag, str);
			}
		}
	}

	public static void debug(String tag, String str) {
		if(enabled) {
			if(tag != null && str != null) {
				Log.d(tag, str);
			}
		}
	}
}
