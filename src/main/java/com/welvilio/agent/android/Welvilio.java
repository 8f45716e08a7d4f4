package com.welvilio.agent.android;

import android.content.Context;
import android.util.Log;

import com.welvilio.core.AgentImpl;

/**
 * The APM agent's entry: the app passes its token and options, then starts the agent, which
 * watches for crashes and keeps them on the device (its collector cannot be had, so nothing is
 * uploaded), follows the app's DNS lookups and connections and, with the JavaScript bridge,
 * records the WebView pages that the app shows.
 */
public class Welvilio {
    private static final String TAG = "Welvilio";
    private static volatile AgentImpl agent;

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

    /** The running agent, or null before start. */
    public static AgentImpl getAgent() {
        return agent;
    }

    public void start(Context context) {
        synchronized (Welvilio.class) {
            if (agent != null || context == null) {
                return;
            }
            agent = new AgentImpl(context);
        }
        agent.getCrashReporter().startCrashMonitoring();
        agent.startNetCollector();
        if (jsBridgeEnable) {
            agent.startWebViewCollector();
        }
        Log.i(TAG, "agent started for " + context.getPackageName() + " (token " + token + ", async "
                + asyncStart + ", js bridge " + jsBridgeEnable + ")");
    }
}
