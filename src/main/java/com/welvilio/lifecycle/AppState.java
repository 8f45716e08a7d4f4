package com.welvilio.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.SystemClock;

/**
 * Whether the app is in the background (none of its activities started) and since when: the agent
 * follows its activities once it is started.
 */
public final class AppState implements Application.ActivityLifecycleCallbacks {
    private static final AppState INSTANCE = new AppState();

    private int started;
    /** Uptime (ms) when the last started activity stopped; -1 while one is started or none has been. */
    private long backgroundSince = -1;

    /** Follows the app's activities from now on: none is started yet. */
    public static void watch(Application app) {
        synchronized (AppState.class) {
            INSTANCE.started = 0;
            INSTANCE.backgroundSince = -1;
        }
        app.unregisterActivityLifecycleCallbacks(INSTANCE);
        app.registerActivityLifecycleCallbacks(INSTANCE);
    }

    public static synchronized boolean isBackground() {
        return INSTANCE.backgroundSince >= 0;
    }

    /** How long the app has been in the background, 0 in the foreground. */
    public static synchronized long getBackgroundDurationMs() {
        return INSTANCE.backgroundSince < 0 ? 0 : SystemClock.uptimeMillis() - INSTANCE.backgroundSince;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        synchronized (AppState.class) {
            started++;
            backgroundSince = -1;
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        synchronized (AppState.class) {
            if (started > 0 && --started == 0) {
                backgroundSince = SystemClock.uptimeMillis();
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
