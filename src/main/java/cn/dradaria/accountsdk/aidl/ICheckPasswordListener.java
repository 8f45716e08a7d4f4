package cn.dradaria.accountsdk.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The account service's answer to a password check.
 * Its Stub answers in the process that implements it (a local binder).
 */
public interface ICheckPasswordListener extends IInterface {

    void onException(String errorMsg) throws RemoteException;

    abstract class Stub extends Binder implements ICheckPasswordListener {
        private static final String DESCRIPTOR = "cn.dradaria.accountsdk.aidl.ICheckPasswordListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ICheckPasswordListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof ICheckPasswordListener ? (ICheckPasswordListener) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
