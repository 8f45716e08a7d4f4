package com.welvilio.agent.android.util;

/** Runs a callback on its own thread after a delay in milliseconds. */
public final class DelayedTask extends Thread {
    private final long delay;
    private final Callback callback;

    public DelayedTask(long delay, Callback callback) {
        super("welvilio-delayed");
        this.delay = delay;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(delay);
            callback.call();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
