package com.welvilio.nativecrash;

import com.welvilio.crash.CrashReporter;

/**
 * Where native crashes would be reported from; catching them needs the agent's native library,
 * which cannot be had, so it only keeps the reporter.
 */
public final class NativeCrashMonitor {
    private static final NativeCrashMonitor INSTANCE = new NativeCrashMonitor();
    private CrashReporter reporter;

    public static NativeCrashMonitor getInstance() {
        return INSTANCE;
    }

    public void setReporter(CrashReporter reporter) {
        this.reporter = reporter;
    }
}
