package com.welvilio.core;

import android.os.SystemClock;

import com.welvilio.log.LogFactory;
import com.welvilio.log.Logger;

/**
 * The agent's settings. Its collector would send them once the agent is launched; with none to be
 * had, the agent never counts as launched, so a crash is kept on the device, with logcat and the
 * other threads' stacks, until it can be reported.
 */
public final class AgentConfig {
    public static boolean debug = false;
    public static final Logger logger = LogFactory.getLogger();
    private static final AgentConfig INSTANCE = new AgentConfig();
    private static long trailId;

    /** The device's uptime (ms) when the agent's settings were made: the agent's times count from it. */
    private final long uptimeOffset = SystemClock.uptimeMillis();
    private volatile boolean launched;
    private volatile boolean logEnabled = true;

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
}
