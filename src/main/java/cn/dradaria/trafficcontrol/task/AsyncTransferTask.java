/*
 * Runnable task that sends its stored Bundle through the one-way transferAsync call. It reports
 * onStart, then either success or an error, to the ResultCallback.
 */
package cn.dradaria.trafficcontrol.task;

import android.os.Bundle;
import android.os.RemoteException;

import cn.dradaria.analytics.callback.ResultCallback;
import cn.dradaria.analytics.util.Logger;
import cn.dradaria.trafficcontrol.ipc.IDataTransfer;

public class AsyncTransferTask extends RequestTask {
    private final static String logTag = AsyncTransferTask.class.getSimpleName();
    private Bundle request;

    public AsyncTransferTask(Bundle bundle, ResultCallback resultCallback) {
        super(resultCallback);
        this.request = bundle;
    }

    @Override
    protected void processRequest(IDataTransfer dataTransfer) {
        Bundle bundle = new Bundle();
        if (this.reporter != null) {
            try {
                this.reporter.onStart();
                dataTransfer.transferAsync(request);
                Logger.debugTagged(logTag, "transferAsync");
                this.reporter.onSuccess(bundle);
            } catch (RemoteException e) {
                e.printStackTrace();
                Logger.errorTagged(logTag, "processRequest RemoteException");
                this.reporter.onError(-1);
            }
        }
    }
}
