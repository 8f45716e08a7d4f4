package org.lasque.tusdk.core;

import android.content.Context;

/**
 * Stand-in for the TuSDK image-editing engine's entry point. The engine itself (filters,
 * stickers, its resources and licence files) is an outside SDK that is not rebuilt here: init
 * only keeps the application context and the app key that the host hands in.
 */
public class TuSdk {
    private static Context sAppContext;
    private static String sAppKey;

    public static void init(Context context, String appKey) {
        sAppContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        sAppKey = appKey;
    }

    /** The context kept by {@link #init}; null until the host has called it. */
    static Context appContext() {
        return sAppContext;
    }
}
