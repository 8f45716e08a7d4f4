package cn.dradaria.accountsdk.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The account service's answer to a request for the third-party accounts bound to the phone's account.
 * Its Stub answers in the process that implements it (a local binder).
 */
public interface IGetThirdBindInfoListener extends IInterface {

    void onException(int errorCode, String errorMsg) throws RemoteException;

    abstract class Stub extends Binder implements IGetThirdBindInfoListener {
        private static final String DESCRIPTOR = "cn.dradaria.accountsdk.aidl.IGetThirdBindInfoListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IGetThirdBindInfoListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IGetThirdBindInfoListener ? (IGetThirdBindInfoListener) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
