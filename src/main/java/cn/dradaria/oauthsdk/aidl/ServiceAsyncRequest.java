package cn.dradaria.oauthsdk.aidl;

import android.os.AsyncTask;

import cn.dradaria.binder.IBinderService;

/**
 * A request to the account app's service: runs once on the handler's executor with the bound
 * service as its only parameter.
 */
public abstract class ServiceAsyncRequest extends AsyncTask<IBinderService, Void, Void> {

    @Override
    protected Void doInBackground(IBinderService... params) {
        if (!isCancelled()) {
            processRequest(params[0]);
        }
        return null;
    }

    protected abstract void processRequest(IBinderService service);
}
