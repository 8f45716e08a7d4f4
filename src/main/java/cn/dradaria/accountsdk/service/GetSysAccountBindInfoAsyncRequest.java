/*
 * Requests third-party binding information with getThirdBindInfo once the service is bound,
 * answering through the listener.
 */
package cn.dradaria.accountsdk.service;

import android.os.RemoteException;

import cn.dradaria.accountsdk.aidl.IGetThirdBindInfoListener;
import cn.dradaria.accountsdk.aidl.INBAccountService;

public class GetSysAccountBindInfoAsyncRequest extends ServiceAsyncRequest {

    private final IGetThirdBindInfoListener mListener;

    public GetSysAccountBindInfoAsyncRequest(IGetThirdBindInfoListener listener) {
        mListener = listener;
    }

    @Override
    public void processRequest(INBAccountService service) {
        try {
            service.getThirdBindInfo(mListener);
        } catch (RemoteException e) {
            // Remote failures are printed only, leaving the listener without a callback.
            e.printStackTrace();
        }
    }
}
