package com.welvilio.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.os.SystemClock;

import com.welvilio.agent.android.util.ContextHolder;
import com.welvilio.log.LogFactory;
import com.welvilio.log.Logger;

/**
 * The agent's settings. Its collector would send them once the agent is launched; with none to be
 * had, the agent never counts as launched, so a crash is kept on the device, with logcat and the
 * other threads' stacks, until it can be reported.
 */
public final class AgentConfig {
    public static boolean debugEnabled = false;
    public static final Logger logger = LogFactory.getLogger();
    private static final AgentConfig INSTANCE = new AgentConfig();
    private static long trailId;

    /** The device's uptime (ms) when the agent's settings were made: the agent's times count from it. */
    private final long uptimeOffset = SystemClock.uptimeMillis();
    private volatile boolean launched;
    private volatile boolean logEnabled = true;
    private volatile boolean netEnabled;

    public static AgentConfig getInstance() {
        return INSTANCE;
    }

    /** The id of the user's current action trail. */
    public static synchronized long getTrailId() {
        return trailId;
    }

    public long getUptimeOffset() {
        return uptimeOffset;
    }

    public boolean isLaunched() {
        return launched;
    }

    public boolean isLogEnabled() {
        return logEnabled;
    }

    public boolean isCrashReportEnabled() {
        return true;
    }

    public boolean isLogcatEnabled() {
        return true;
    }

    public boolean isThreadDumpEnabled() {
        return true;
    }

    public boolean isSafeGuardEnabled() {
        return false;
    }

    /** The agent's times in microseconds, counted from its uptime offset. */
    public static long currentTimeUs() {
        return (SystemClock.uptimeMillis() - INSTANCE.uptimeOffset) * 1000L;
    }

    /** The first DNS server of the device's active network, or "0.0.0.0" when none is known. */
    public static String getLocalDns() {
        Context context = ContextHolder.getContext();
        ConnectivityManager cm = context == null ? null
                : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        LinkProperties link = cm == null ? null : cm.getLinkProperties(cm.getActiveNetwork());
        if (link == null || link.getDnsServers().isEmpty()) {
            return "0.0.0.0";
        }
        return link.getDnsServers().get(0).getHostAddress();
    }

    public Context getContext() {
        return ContextHolder.getContext();
    }

    /** Whether the network collector runs: set while the agent's net collector is started. */
    public boolean isNetEnabled() {
        return netEnabled;
    }

    public void setNetEnabled(boolean netEnabled) {
        this.netEnabled = netEnabled;
    }

    /** The URL of the agent's collector that it reports to: none can be had, so null. */
    public String getServerUrl() {
        return null;
    }

    /** The common start of the collector's URLs: none, as {@link #getServerUrl()}. */
    public String getServerUrlPrefix() {
        return null;
    }
}
