/*
 * Holds ServiceAsyncRequest objects until a binding to the accounts service exists, then runs them
 * on a private TaskExecutor against the bound IBinderService. sendRequest runs a request at once
 * when connected; otherwise it queues the request and starts a bind on a new thread.
 * onServiceConnected stores the binder, links for death, starts the DisconnectTimerTask and drains
 * the queue. isConnectionFree and disconnect form the DisconnectHandler side handed to that timer
 * task. Binder death, service disconnection, disconnect and release all leave mService null and
 * drop queued requests, so the next sendRequest binds again.
 */
package cn.dradaria.oauthsdk.aidl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import cn.dradaria.binder.IBinderService;
import cn.dradaria.oauthsdk.utils.PackageUtils;

import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 此类中所有等待队列中的请求都通过与Service建立的连接进行处理。
 *
 * 需要和service进行通信的时候，在线程中创建连接；
 * 连接空闲后由定时任务自动关闭Service连接。
 */

public class ServiceRequestHandler implements ServiceConnection, IBinder.DeathRecipient, DisconnectHandler {

    /**
     * Held weakly so the handler does not keep the Context alive; once it is collected, connect
     * does nothing and unbinding is skipped.
     */
    private WeakReference<Context> mContext;
    private IBinderService mService;
    private IBinder mBinder;
    /**
     * Requests wait here while nothing is bound; the concurrent queue lets sendRequest offer while
     * handleWaitingQueue drains without a shared lock.
     */
    private final ConcurrentLinkedQueue<ServiceAsyncRequest> mWaitingQueue;
    private final TaskExecutor mTaskExecutor;
    /**
     * Prevents a second bind while one is pending; every failure and teardown path resets it.
     */
    private boolean mIsConnecting = false;
    private DisconnectTimerTask mTimerTask;

    public ServiceRequestHandler(Context context) {
        mContext = new WeakReference<>(context);
        mTaskExecutor = new TaskExecutor();
        mWaitingQueue = new ConcurrentLinkedQueue<>();
        mTimerTask = new DisconnectTimerTask(this);
    }

    public void sendRequest(ServiceAsyncRequest request) {
        // Connection state is just mService being set, so a request sent after a teardown goes to
        // the queue and triggers a rebind.
        if (isConnected()) {
            request.executeOnExecutor(mTaskExecutor, mService);
        } else {
            mWaitingQueue.offer(request);
            // connect does nothing while a bind is pending, so several queued requests cause only
            // one bind.
            connect();
        }
    }

    private void handleWaitingQueue() {
        while (true) {
            // poll returns null once the queue is empty, ending the loop; requests offered during
            // the drain are picked up too.
            ServiceAsyncRequest request = mWaitingQueue.poll();
            if (request == null) break;
            request.executeOnExecutor(mTaskExecutor, mService);
        }
    }

    private synchronized void connect() {
        if (mService == null && mContext.get() != null && !mIsConnecting) {
            mIsConnecting = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // A false return means no onServiceConnected will follow, so the flag is reset
                    // and queued requests are dropped without notice.
                    if (!mContext.get().bindService(createAccessIntent(), ServiceRequestHandler.this, Context.BIND_AUTO_CREATE)) {
                        mIsConnecting = false;
                        mWaitingQueue.clear();
                    }
                }
            }).start();
        }
    }

    private boolean isConnected() {
        return mService != null;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        synchronized (this) {
            mBinder = service;
            mService = IBinderService.Stub.asInterface(service);
            mIsConnecting = false;
            try {
                // linkToDeath throws RemoteException if the remote process is already gone; the
                // catch then tears down as binderDied does.
                mBinder.linkToDeath(this, 0);
                mTimerTask.start();
                handleWaitingQueue();
            } catch (RemoteException e) {
                binderDied();
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Clearing mService makes the next sendRequest rebind; queued requests are discarded and
        // executor threads stopped.
        mIsConnecting = false;
        mService = null;
        mTaskExecutor.release();
        mWaitingQueue.clear();
    }


    private Intent createAccessIntent() {
        ComponentName component = new ComponentName("cn.dradaria.accounts",
                "cn.dradaria.accounts.service.NBService");
        String action = "android.intent.action.NBService";
        // The action string depends on PackageUtils.isNewAccountIntent; the explicit component is
        // the same either way.
        if(PackageUtils.isNewAccountIntent(mContext.get())){
            action = "cn.dradaria.accounts.NBSERVICE";
        }
        Intent intent = new Intent(action);
        intent.setComponent(component);
        return intent;
    }

    @Override
    public void binderDied() {
        mIsConnecting = false;
        mService = null;
        mTaskExecutor.release();
        mWaitingQueue.clear();
        mTimerTask.cancel();
    }

    @Override
    public synchronized void disconnect() {
        Log.d("ServicRequestHandler", "disconnect");
        mIsConnecting = false;
        if(mService != null) {
            // Unlinking first keeps binderDied from running for a connection this handler is
            // closing itself.
            mBinder.unlinkToDeath(this, 0);
            if(mContext.get() != null) {
                mContext.get().unbindService(this);
            }
            mService = null;
            mTaskExecutor.release();
            mWaitingQueue.clear();
        }
    }

    @Override
    public boolean isConnectionFree() {
        // Free means nothing is waiting here and the executor reports no queued or running task
        // and has been idle past its timeout.
        return mWaitingQueue.isEmpty() && mTaskExecutor.isTaskExecutorFree();
    }

    /**
     * Unlike disconnect, this also cancels the timer task, and it stops the executor and clears
     * the queue even when nothing is bound.
     */
    public void release() {
        mIsConnecting = false;
        if(mService != null) {
            if(mBinder != null) {
                mBinder.unlinkToDeath(this, 0);
            }
            if(mContext.get() != null) {
            	mContext.get().unbindService(this);
            }
            mService = null;
        }
        mTaskExecutor.release();
        mWaitingQueue.clear();
        mTimerTask.cancel();
    }
}
