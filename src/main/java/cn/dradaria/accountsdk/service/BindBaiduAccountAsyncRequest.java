/*
 * Queues a bind request for a Baidu account: once the service is bound, startBindBaiduAccount
 * receives the explicit flag and the listener, which alone carries any result back.
 */
package cn.dradaria.accountsdk.service;

import android.os.RemoteException;

import cn.dradaria.accountsdk.aidl.IGetBaiduAccountInfoListener;
import cn.dradaria.accountsdk.aidl.INBAccountService;

public class BindBaiduAccountAsyncRequest extends ServiceAsyncRequest {

    private final IGetBaiduAccountInfoListener mListener;
	private final boolean mIsToExplicit;

    /**
     * The Boolean is unboxed into the final field, so passing null throws NullPointerException
     * here.
     */
    public BindBaiduAccountAsyncRequest(Boolean isToExplicit, IGetBaiduAccountInfoListener listener) {
        mListener = listener;
		mIsToExplicit = isToExplicit;
    }

    @Override
    public void processRequest(INBAccountService service) {
        try {
            service.startBindBaiduAccount(mIsToExplicit, mListener);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
