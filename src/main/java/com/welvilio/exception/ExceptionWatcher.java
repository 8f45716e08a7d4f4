package com.welvilio.exception;

import com.welvilio.agent.android.comm.data.CrashLogBean;
import com.welvilio.crash.CrashReporter;

/**
 * Watches for uncaught exceptions: each is recorded and handed to the crash reporter, then to the
 * handler that was there before.
 */
public class ExceptionWatcher implements Thread.UncaughtExceptionHandler {
    private CrashReporter reporter;
    private Thread.UncaughtExceptionHandler previous;
    private boolean started;

    public void setReporter(CrashReporter reporter) {
        this.reporter = reporter;
    }

    public synchronized void start() {
        if (!started) {
            previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
            started = true;
        }
    }

    public synchronized void stop() {
        if (started && Thread.getDefaultUncaughtExceptionHandler() == this) {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        started = false;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Thread.UncaughtExceptionHandler next = previous;
        try {
            ExceptionRecord record = new ExceptionRecord(ex);
            reporter.setThreadId(thread.getId());
            reporter.setThreadName(thread.getName());
            CrashLogBean log = reporter.buildErrorLog(record);
            record.setPendingLog(log);
            reporter.onCrash(record);
        } finally {
            if (next != null) {
                next.uncaughtException(thread, ex);
            }
        }
    }
}
