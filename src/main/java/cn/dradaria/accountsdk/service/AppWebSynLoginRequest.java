/*
 * Holds a URL and listener until the bound service is available, then hands both to appWebSynlogin
 * on the request's background thread.
 */
package cn.dradaria.accountsdk.service;

import android.os.RemoteException;

import cn.dradaria.accountsdk.aidl.IAppWebSynLoginListener;
import cn.dradaria.accountsdk.aidl.INBAccountService;

public class AppWebSynLoginRequest extends ServiceAsyncRequest {

    private final IAppWebSynLoginListener mListener;
    private final String mWebUrl;

    public AppWebSynLoginRequest(String url, IAppWebSynLoginListener listener) {
        mListener = listener;
        mWebUrl = url;
    }

    @Override
    public void processRequest(INBAccountService service) {
        try {
            service.appWebSynlogin(mWebUrl, mListener);
        } catch (RemoteException e) {
            // A failed remote call is only printed, so the listener receives no callback from this
            // path.
            e.printStackTrace();
        }
    }
}
