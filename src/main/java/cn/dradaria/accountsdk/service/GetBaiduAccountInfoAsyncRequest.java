/*
 * Asks the bound service for Baidu account information through getBaiduAccountInfo; the data comes
 * back only via the listener.
 */
package cn.dradaria.accountsdk.service;

import android.os.RemoteException;

import cn.dradaria.accountsdk.aidl.IGetBaiduAccountInfoListener;
import cn.dradaria.accountsdk.aidl.INBAccountService;

public class GetBaiduAccountInfoAsyncRequest extends ServiceAsyncRequest {

    private final IGetBaiduAccountInfoListener mListener;

    public GetBaiduAccountInfoAsyncRequest(IGetBaiduAccountInfoListener listener) {
        mListener = listener;
    }

    @Override
    public void processRequest(INBAccountService service) {
        try {
            service.getBaiduAccountInfo(mListener);
        } catch (RemoteException e) {
            // A failed remote call is printed and nothing reaches the listener.
            e.printStackTrace();
        }
    }
}
