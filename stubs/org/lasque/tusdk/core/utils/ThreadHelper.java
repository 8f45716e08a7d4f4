package org.lasque.tusdk.core.utils;

import android.os.Handler;
import android.os.Looper;

/** Stand-in for TuSDK's thread helper: the main looper and background threads. */
public class ThreadHelper {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static void post(Runnable runnable) {
        MAIN.post(runnable);
    }

    public static void postDelayed(Runnable runnable, long delayMillis) {
        MAIN.postDelayed(runnable, delayMillis);
    }

    public static void runThread(Runnable runnable) {
        new Thread(runnable, "tusdk").start();
    }
}
