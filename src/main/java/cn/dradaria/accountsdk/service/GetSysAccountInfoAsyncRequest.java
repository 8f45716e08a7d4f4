/*
 * Requests the system account's information via getSystemAccountInfo, with the listener receiving
 * the result.
 */
package cn.dradaria.accountsdk.service;

import android.os.RemoteException;

import cn.dradaria.accountsdk.aidl.IGetAccountInfoListener;
import cn.dradaria.accountsdk.aidl.INBAccountService;

public class GetSysAccountInfoAsyncRequest extends ServiceAsyncRequest {

    private final IGetAccountInfoListener mListener;

    public GetSysAccountInfoAsyncRequest(IGetAccountInfoListener listener) {
        mListener = listener;
    }

    @Override
    public void processRequest(INBAccountService service) {
        try {
            service.getSystemAccountInfo(mListener);
        } catch (RemoteException e) {
            // A RemoteException is printed and the listener is not called.
            e.printStackTrace();
        }
    }
}
