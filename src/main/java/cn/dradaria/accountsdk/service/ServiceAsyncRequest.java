/*
 * Runs one service call as an AsyncTask: execution passes the bound service as the only parameter,
 * and doInBackground hands it to the subclass's processRequest.
 */
package cn.dradaria.accountsdk.service;

import android.os.AsyncTask;

import cn.dradaria.accountsdk.aidl.INBAccountService;
import cn.dradaria.accountsdk.common.SDKLogUtils;

public abstract class ServiceAsyncRequest extends AsyncTask<INBAccountService, Void, Void> {

    ServiceAsyncRequest() {
    }

    @Override
    protected Void doInBackground(INBAccountService... params) {
        // A request cancelled before its background step starts skips the remote call entirely.
        if (!isCancelled()) {
            SDKLogUtils.d("service api processing now!");
            processRequest(params[0]);
        }
        return null;
    }

    public void cancel() {
        // Passing true also interrupts the background thread if the call is already running.
        super.cancel(true);
    }

    protected abstract void processRequest(INBAccountService service);

}
