/*
 * Runnable task that sends its stored Bundle through the blocking transfer call. It then hands the
 * filled reply Bundle to the ResultCallback.
 */
package cn.dradaria.trafficcontrol.task;

import android.os.Bundle;
import android.os.RemoteException;

import cn.dradaria.analytics.callback.ResultCallback;
import cn.dradaria.analytics.util.Logger;
import cn.dradaria.trafficcontrol.ipc.IDataTransfer;

public class TransferTask extends RequestTask {
    private final static String logTag = TransferTask.class.getSimpleName();
    private Bundle request;

    public TransferTask(Bundle bundle, ResultCallback resultCallback) {
        super(resultCallback);
        this.request = bundle;
    }

    @Override
    protected void processRequest(IDataTransfer dataTransfer) {
        // Output Bundle that transfer fills with the remote reply before it goes to onSuccess; it
        // stays empty if the remote side wrote nothing.
        Bundle bundle = new Bundle();
        if (this.reporter != null) {
            // Callbacks see onStart and then either onSuccess or onError, and any RemoteException
            // is reported as code -1.
            try {
                this.reporter.onStart();
                dataTransfer.transfer(request, bundle);
                Logger.debugTagged(logTag, "transfer");
                this.reporter.onSuccess(bundle);
            } catch (RemoteException e) {
                e.printStackTrace();
                Logger.errorTagged(logTag, "processRequest RemoteException");
                this.reporter.onError(-1);
            }
        }
    }
}
