/*
 * Stand-in for the entry point of the Welvilio APM agent, whose collector server cannot be had.
 * It keeps the settings that the app passes and, on start, puts the agent's crash hook in front
 * of the thread's default handler: a crash is logged with the user's last actions (CrashTrail)
 * and then handed on unchanged.
 */
package com.welvilio.agent.android;

import android.content.Context;
import android.util.Log;

import com.welvilio.agent.android.harvest.crash.CrashTrail;

public class Welvilio {
    private static final String TAG = "Welvilio";
    private static volatile boolean started;

    private final String token;
    private boolean asyncStart;
    private boolean jsBridgeEnable;

    private Welvilio(String token) {
        this.token = token;
    }

    public static Welvilio withApplicationToken(String token) {
        return new Welvilio(token);
    }

    public Welvilio withAsyncStart(boolean asyncStart) {
        this.asyncStart = asyncStart;
        return this;
    }

    public Welvilio withJsBridgeEnable(boolean jsBridgeEnable) {
        this.jsBridgeEnable = jsBridgeEnable;
        return this;
    }

    public static boolean isStarted() {
        return started;
    }

    public void start(Context context) {
        synchronized (Welvilio.class) {
            if (started || context == null) {
                return;
            }
            started = true;
        }
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                Log.e(TAG, "crash in " + thread.getName() + " after " + CrashTrail.getInstance(), ex);
                if (previous != null) {
                    previous.uncaughtException(thread, ex);
                }
            }
        });
        Log.i(TAG, "agent started for " + context.getPackageName() + " (token " + token + ", async "
                + asyncStart + ", js bridge " + jsBridgeEnable + ")");
    }
}
