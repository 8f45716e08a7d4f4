package com.welvilio.anr;

import android.os.Handler;
import android.os.Looper;

import com.welvilio.crash.CrashReporter;

/**
 * Checks every few seconds that the main thread runs a posted tick; when it does not within the
 * timeout, the main thread's stack is reported once as an ANR.
 */
public class AnrDetector {
    static final long TIMEOUT = 5000;
    private CrashReporter reporter;
    private volatile Thread watchdog;
    private volatile long answered;

    public void setReporter(CrashReporter reporter) {
        this.reporter = reporter;
    }

    public synchronized void start() {
        if (watchdog != null) {
            return;
        }
        final Handler main = new Handler(Looper.getMainLooper());
        watchdog = new Thread("welvilio-anr") {
            @Override
            public void run() {
                boolean reported = false;
                while (watchdog == this) {
                    final long tick = System.nanoTime();
                    main.post(() -> answered = tick);
                    try {
                        Thread.sleep(TIMEOUT);
                    } catch (InterruptedException e) {
                        return;
                    }
                    if (answered != tick && !reported) {
                        reported = true;
                        report(Looper.getMainLooper().getThread());
                    } else if (answered == tick) {
                        reported = false;
                    }
                }
            }
        };
        watchdog.setDaemon(true);
        watchdog.start();
    }

    public synchronized void stop() {
        Thread t = watchdog;
        watchdog = null;
        if (t != null) {
            t.interrupt();
        }
    }

    void report(Thread blocked) {
        AnrRecord record = new AnrRecord();
        StringBuilder trace = new StringBuilder();
        for (StackTraceElement e : blocked.getStackTrace()) {
            trace.append("at ").append(e).append("\r\n");
        }
        record.message = "main thread blocked for " + TIMEOUT + " ms";
        record.thread = blocked.getName();
        record.type = "ANR";
        StackTraceElement[] stack = blocked.getStackTrace();
        record.causedBy = stack.length > 0 ? stack[0].toString() : "";
        record.part = "main";
        record.trace = trace.toString();
        record.setPendingLog(reporter.buildAnrLog(record));
        reporter.onCrash(record);
    }
}
