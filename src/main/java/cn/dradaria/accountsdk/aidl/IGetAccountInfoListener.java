package cn.dradaria.accountsdk.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The account service's answer to a request for the phone's signed-in account or its cloud space.
 * Its Stub answers in the process that implements it (a local binder).
 */
public interface IGetAccountInfoListener extends IInterface {

    void onComplete(SystemAccountInfo info) throws RemoteException;

    void onException(int errorCode, String errorMsg) throws RemoteException;

    abstract class Stub extends Binder implements IGetAccountInfoListener {
        private static final String DESCRIPTOR = "cn.dradaria.accountsdk.aidl.IGetAccountInfoListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IGetAccountInfoListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IGetAccountInfoListener ? (IGetAccountInfoListener) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
