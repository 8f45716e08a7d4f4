/*
 * Sends a password to the bound service for checkPassword, with the outcome delivered to the
 * listener rather than returned.
 */
package cn.dradaria.accountsdk.service;

import android.os.RemoteException;

import cn.dradaria.accountsdk.aidl.ICheckPasswordListener;
import cn.dradaria.accountsdk.aidl.INBAccountService;

public class CheckPasswordAsyncRequest extends ServiceAsyncRequest {

    private final ICheckPasswordListener mListener;
    private final String mPassword;

    public CheckPasswordAsyncRequest(String pwd, ICheckPasswordListener listener) {
        mListener = listener;
        mPassword = pwd;
    }

    @Override
    public void processRequest(INBAccountService service) {
        try {
            service.checkPassword(mPassword, mListener);
        } catch (RemoteException e) {
            // On RemoteException the error is printed and the listener gets no callback.
            e.printStackTrace();
        }
    }
}
