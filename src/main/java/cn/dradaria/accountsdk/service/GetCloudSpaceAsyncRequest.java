/*
 * Fetches cloud space information through the bound service's getCloudSpace, reporting to an
 * IGetAccountInfoListener.
 */
package cn.dradaria.accountsdk.service;

import android.os.RemoteException;

import cn.dradaria.accountsdk.aidl.IGetAccountInfoListener;
import cn.dradaria.accountsdk.aidl.INBAccountService;

public class GetCloudSpaceAsyncRequest extends ServiceAsyncRequest {

    private final IGetAccountInfoListener mListener;

    public GetCloudSpaceAsyncRequest(IGetAccountInfoListener listener) {
        mListener = listener;
    }

    @Override
    public void processRequest(INBAccountService service) {
        try {
            service.getCloudSpace(mListener);
        } catch (RemoteException e) {
            // On RemoteException only a stack trace is printed; the listener gets no callback.
            e.printStackTrace();
        }
    }
}
