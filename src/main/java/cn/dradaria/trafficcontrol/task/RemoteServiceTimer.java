/*
 * Process-wide singleton that delays binding and unbinding of a remote service by posting one
 * pending action on its own HandlerThread. Each schedule call first clears every pending callback,
 * so only the latest bind or unbind request survives and its delay restarts. The actual bind and
 * unbind work goes to the ServiceConnectionListener supplied when the instance is first created.
 */
package cn.dradaria.trafficcontrol.task;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import cn.dradaria.analytics.util.Logger;
import cn.dradaria.analytics.util.TrafficConfig;
import cn.dradaria.trafficcontrol.ipc.ServiceConnectionListener;

public class RemoteServiceTimer {
    private static final String logTag = RemoteServiceTimer.class.getSimpleName();
    /**
     * volatile, so that the double-checked lock in getInstance hands a fully built instance to
     * other threads.
     */
    private static volatile RemoteServiceTimer instance = null;
    private ServiceConnectionListener listener = null;
    private Handler handler = null;
    private HandlerThread thread = null;

    private RemoteServiceTimer(ServiceConnectionListener serviceConnectionListener) {
        this.listener = serviceConnectionListener;
        // The thread starts here and this class never quits it; the Handler posts to the thread's
        // looper, so the delayed actions run off the caller's thread.
        this.thread = new HandlerThread("unbind-remote-service-handler", 10);
        this.thread.start();
        this.handler = new Handler(this.thread.getLooper());
    }

    /**
     * Only the listener from the first call is kept, and arguments passed on later calls are
     * ignored.
     */
    public static RemoteServiceTimer getInstance(ServiceConnectionListener serviceConnectionListener) {
        if (instance == null) {
            synchronized (RemoteServiceTimer.class) {
                if (instance == null) {
                    instance = new RemoteServiceTimer(serviceConnectionListener);
                }
            }
        }
        return instance;
    }

    // Unbinds the remote service when no data was sent within the interval.
    public void scheduleUnbind(final Context context) {
        this.handler.removeCallbacksAndMessages(null);
        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // isBound is checked when the delay expires, not when the unbind is scheduled, so
                // a connection already closed by then is left alone.
                if (RemoteServiceTimer.this.listener != null && RemoteServiceTimer.this.listener.isBound()) {
                    Logger.errorTagged(RemoteServiceTimer.logTag, "unbind to remote service for too long not send data");
                    RemoteServiceTimer.this.listener.unbind(context);
                }
            }
        }, TrafficConfig.uploadIntervalMs);
    }

    /**
     * Posts a delayed bind that replaces any pending unbind; unlike scheduleUnbind, it does not
     * check whether a binding already exists.
     */
    public void scheduleBind(final Context context) {
        this.handler.removeCallbacksAndMessages(null);
        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (RemoteServiceTimer.this.listener != null) {
                    Logger.errorTagged(RemoteServiceTimer.logTag, "conncet to remote service for too long");
                    RemoteServiceTimer.this.listener.bind(context);
                }
            }
        }, TrafficConfig.maxPayloadBytes);
    }
}
