package cn.dradaria.accountsdk.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The account service's answer about the Baidu account bound to the phone's account.
 * Its Stub answers in the process that implements it (a local binder).
 */
public interface IGetBaiduAccountInfoListener extends IInterface {

    void onException(String errorMsg) throws RemoteException;

    abstract class Stub extends Binder implements IGetBaiduAccountInfoListener {
        private static final String DESCRIPTOR = "cn.dradaria.accountsdk.aidl.IGetBaiduAccountInfoListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IGetBaiduAccountInfoListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IGetBaiduAccountInfoListener ? (IGetBaiduAccountInfoListener) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
