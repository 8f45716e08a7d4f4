/*
 * Queues RequestTask objects and runs them on a background HandlerThread once a bound remote
 * service supplies an IDataTransfer. sendRequest posts a task at once when that interface exists;
 * otherwise it queues the task and starts a bind, and onServiceConnected drains the queue. Binder
 * death or disconnection clears the interface, marks the service unavailable and tears down the
 * thread and queue. The next sendRequest rebuilds them through reconnect.
 */
package cn.dradaria.trafficcontrol.client;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;
import android.os.UserHandle;

import cn.dradaria.analytics.util.Logger;
import cn.dradaria.trafficcontrol.ipc.IDataTransfer;
import cn.dradaria.trafficcontrol.ipc.ServiceConnectionListener;
import cn.dradaria.trafficcontrol.task.RemoteServiceTimer;
import cn.dradaria.trafficcontrol.task.RequestTask;

import java.lang.reflect.Method;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class TrafficServiceConnector implements ServiceConnection, IBinder.DeathRecipient, ServiceConnectionListener {
    private static final String TAG = TrafficServiceConnector.class.getSimpleName();
    private Context context = null;
    private HandlerThread handlerThread = null;
    private Handler handler = null;
    private IBinder binder = null;
    private IDataTransfer dataTransfer = null;
    /**
     * Starts true so the first request tries to bind. Only binderDied and onServiceDisconnected
     * set it false, and reconnect or a new connection sets it back to true.
     */
    private boolean serviceAvailable = true;
    /**
     * Guards connect so no second bind is issued while one is pending. It is cleared on
     * connection, by reconnect and by the bind listener method.
     */
    private boolean connecting = false;
    private BlockingQueue<RequestTask> requestQueue;
    private boolean pushMode = false;
    private boolean asUser = false;

    public TrafficServiceConnector(final Context context) {
        this.context = context.getApplicationContext();
        initHandler();
        Logger.debugTagged(TAG, "getInstance() mIsServiceAvailable:" + serviceAvailable + ",mIsConnecting:" + connecting);
    }


    /**
     * When connected, the task gets the current IDataTransfer and is posted; otherwise it waits in
     * the queue until onServiceConnected. If the service was marked unavailable, reconnect
     * rebuilds the handler and queue, and the call repeats once through the available branch. Only
     * that outer path returns true.
     */
    public synchronized boolean sendRequest(RequestTask task) {
        Logger.debugTagged(TAG, "mIsServiceAvailable: " + serviceAvailable);
        if (serviceAvailable) {
            if (isConnected()) {
                Logger.debugTagged(TAG, "service is connected,post request to handler");
                RemoteServiceTimer.getInstance(this).scheduleUnbind(context);
                task.setDataTransfer(dataTransfer);
                handler.post(task);
                return false;
            }
            Logger.debugTagged(TAG, "service is not connected,put request to mWaitingQueue");
            requestQueue.offer(task);
            connect();
            return false;
        } else {
            reconnect();
            sendRequest(task);
        }
        return true;
    }


    /**
     * Called from sendRequest under its lock. initHandler builds a new thread and queue only after
     * release has cleared handlerThread, so calling this while available does nothing.
     */
    public void reconnect() {
        if (!serviceAvailable) {
            Logger.debugTagged(TAG, "reconnect After Upgrad or crash");
            serviceAvailable = true;
            connecting = false;
            initHandler();
        }
    }

    /**
     * Polls until the queue is empty, giving each task the newly obtained IDataTransfer. If the
     * handler is null, a task is dropped.
     */
    private void handleWaitingQueue() {
        while (true) {
            RequestTask task = requestQueue.poll();
            if (task != null) {
                Logger.debugTagged(TAG, "handleWaitingQueue");
                RemoteServiceTimer.getInstance(this).scheduleUnbind(context);
                task.setDataTransfer(dataTransfer);
                if (handler != null) {
                    handler.post(task);
                }
            } else {
                Logger.debugTagged(TAG, "handleWaitingQueue have no ServiceRequest");
                return;
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void connect() {
        Logger.debugTagged(TAG, "connect mIsConnecting:" + connecting + ",mDataTransfe:" + dataTransfer);
        // Binds only when there is no interface and no bind pending. Otherwise the queued task
        // waits for the pending connection.
        if (dataTransfer == null && !connecting) {
            Logger.debugTagged(TAG, "connect");
            connecting = true;
            RemoteServiceTimer.getInstance(this).scheduleBind(context);
            Intent intent = new Intent();
            intent.setAction("cn.dradaria.trafficcontrol.service.TrafficControlService");
            String packageName = "cn.dradaria.trafficcontrol";
            // Push mode sends the same action to a different package, so setPushMode must be
            // called before the first connect.
            if (pushMode) {
                packageName = "cn.dradaria.neopush";
                Logger.debugTagged(TAG, "send push");
            }
            intent.setPackage(packageName);
            if (!asUser) {
                context.bindService(intent, this, Context.BIND_AUTO_CREATE);
            } else {
                // bindServiceAsUser is a hidden API, so it is called via reflection
                try {
                    Method method = ContextWrapper.class.getDeclaredMethod("bindServiceAsUser",
                            new Class[]{Intent.class, ServiceConnection.class, int.class, UserHandle.class});
                    method.invoke(context, new Object[]{intent, this, Context.BIND_AUTO_CREATE, Process.myUserHandle()});
                } catch (Exception e) {
                    e.printStackTrace();
                    context.bindService(intent, this, Context.BIND_AUTO_CREATE);
                }
            }

        }
    }

    private boolean isConnected() {
        return dataTransfer != null;
    }

    @Override
    public synchronized void binderDied() {
        serviceAvailable = false;
        dataTransfer = null;
        release();
        Logger.errorTagged(TAG, "client receive binderDied");
    }

    @Override
    public synchronized void unbind(Context context) {
        Logger.debugTagged(TAG, "disconnect");
        if (dataTransfer != null) {
            Logger.debugTagged(TAG, "disconnect unbindService");
            // Dropping the death link first keeps binderDied from firing after a deliberate
            // unbind. serviceAvailable stays true, so the next request simply binds again.
            binder.unlinkToDeath(this, 0);
            context.getApplicationContext().unbindService(this);
            dataTransfer = null;
        }
    }

    @Override
    public void bind(Context context) {
        connecting = false;
    }

    @Override
    public boolean isBound() {
        return requestQueue.isEmpty();
    }

    @Override
    public synchronized void onServiceConnected(ComponentName name, IBinder service) {
        Logger.errorTagged(TAG, "onServiceConnected");
        initHandler();
        this.binder = service;
        dataTransfer = IDataTransfer.Stub.asInterface(binder);
        connecting = false;
        serviceAvailable = true;
        try {
            // linkToDeath throws if the service has already died. That case is handled as a binder
            // death, which clears the queue before it is drained.
            binder.linkToDeath(this, 0);
            handleWaitingQueue();
        } catch (final RemoteException e) {
            binderDied();
        }
    }

    private void initHandler() {
        if (handlerThread == null) {
            requestQueue = new LinkedBlockingQueue<>();
            handlerThread = new HandlerThread("sdk-request-cache", Process.THREAD_PRIORITY_BACKGROUND);
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }
    }

    @Override
    public synchronized void onServiceDisconnected(ComponentName name) {
        serviceAvailable = false;
        dataTransfer = null;
        release();
        Logger.errorTagged(TAG, "onServiceDisconnected");
    }

    /**
     * Removes every pending task from the handler, quits the thread and empties the queue.
     * Requests not yet run are discarded, not sent later.
     */
    private void release() {
        if (handlerThread != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
            handlerThread.quit();
            handlerThread = null;
        }
        requestQueue.clear();
        Logger.debugTagged(TAG, "close() mIsServiceAvailable:" + serviceAvailable + ",mIsConnecting:" + connecting);
    }

    public void setPushMode(boolean pushMode) {
        this.pushMode = pushMode;
    }

    public void setAsUser(boolean asUser) {
        this.asUser = asUser;
    }

}
