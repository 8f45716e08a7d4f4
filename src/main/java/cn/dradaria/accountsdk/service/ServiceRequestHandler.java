/*
 * Binds the account service on demand and runs ServiceAsyncRequest tasks against it. Requests sent
 * while connected run at once on the TaskExecutor; others queue while connect binds, and
 * onServiceConnected drains the queue. DisconnectTimerTask then unbinds once isConnectionFree
 * holds, and binderDied or disconnect resets the shared state.
 */
package cn.dradaria.accountsdk.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import cn.dradaria.accountsdk.aidl.INBAccountService;
import cn.dradaria.accountsdk.common.SDKConfiguration;
import cn.dradaria.accountsdk.common.SDKLogUtils;
import cn.dradaria.accountsdk.common.TaskExecutor;

import java.util.concurrent.ConcurrentLinkedQueue;

public class ServiceRequestHandler implements ServiceConnection, IBinder.DeathRecipient,
        DisconnectHandler {

    private final Context mContext;
    private final TaskExecutor mTaskExecutor;
    private final ConcurrentLinkedQueue<ServiceAsyncRequest> mWaitingQueue;
    private INBAccountService mService;
    private IBinder mBinder;
    /**
     * Set while a bind is pending so later requests only queue instead of calling bindService
     * again.
     */
    private boolean mIsConnecting = false;
    private DisconnectTimerTask mTimerTask;

    public ServiceRequestHandler(Context context) {
        this.mContext = context;
        mTaskExecutor = new TaskExecutor();
        mWaitingQueue = new ConcurrentLinkedQueue<ServiceAsyncRequest>();
        mTimerTask = new DisconnectTimerTask(this);
    }

    /**
     * Returns true only when the service could not be bound and the request was dropped.
     */
    public boolean sendRequest(ServiceAsyncRequest request) {
        if (isConnected()) {
            request.executeOnExecutor(mTaskExecutor, mService);
        } else {
            mWaitingQueue.offer(request);
            // The request is queued before connect so an in-progress or new bind picks it up; on a
            // failed bind connect has already cleared it from the queue.
            return !connect();
        }
        return false;
    }

    private void handleWaitingQueue() {
        ServiceAsyncRequest request;
        while ((request = mWaitingQueue.poll()) != null) {
            request.executeOnExecutor(mTaskExecutor, mService);
        }
    }

    private synchronized boolean connect() {
        // Binds only when neither connected nor already binding; in either of those cases it
        // returns true and the queued request waits.
        if (mService == null && !mIsConnecting) {
            mIsConnecting = true;
            boolean bound;
            try {
                bound = mContext.bindService(createAccessIntent(), this, Context.BIND_AUTO_CREATE);
            } catch (SecurityException e) {
                bound = false;
            }
            if (!bound) {
                SDKLogUtils.d("bindService failed");
                mIsConnecting = false;
                // Every waiting request is dropped, not only the one being sent.
                mWaitingQueue.clear();
                return false;
            }
        }
        return true;
    }

    private boolean isConnected() {
        return mService != null;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        synchronized (this) {
            mBinder = binder;
            mService = INBAccountService.Stub.asInterface(binder);
            mIsConnecting = false;
            try {
                // Registers binderDied to run if the service process dies; if the binder is
                // already dead the RemoteException path resets state at once.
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
    }

    private Intent createAccessIntent() {
        ComponentName servComp = new ComponentName("cn.dradaria.accounts",
                "cn.dradaria.accounts.nbaccountservice.NBAccountService");
        String action = "android.intent.action.NBAccountService";
        if (SDKConfiguration.isNewAccountIntent(mContext)) {
            action = "cn.dradaria.accounts.NBACCOUNT_SERVICE";
        }
        Intent intent = new Intent(action);
        intent.setComponent(servComp);
        return intent;
    }

    @Override
    public void binderDied() {
        SDKLogUtils.d("binderDied");
        mService = null;
        mIsConnecting = false;
        // Drops queued requests so nothing queued before the death runs against a later
        // connection.
        mTaskExecutor.release();
        mWaitingQueue.clear();
        mTimerTask.cancel();
    }

    @Override
    public synchronized void disconnect() {
        SDKLogUtils.d("disconnect");
        // Guarded so a second call, or one after binderDied cleared mService, does nothing;
        // mBinder is assigned alongside mService, so it is set whenever this branch runs.
        if (mService != null) {
            mBinder.unlinkToDeath(this, 0);
            mContext.unbindService(this);
            mService = null;
            mIsConnecting = false;
            mTaskExecutor.release();
            mWaitingQueue.clear();
        }
    }

    @Override
    public boolean isConnectionFree() {
        // Polled by DisconnectTimerTask: free means no queued request and an idle executor as
        // TaskExecutor reports it.
        return mWaitingQueue.isEmpty() && mTaskExecutor.isTaskExecutorFree();
    }
}
