package cn.dradaria.accountsdk.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The account service's answer to a web sign-on request.
 * Its Stub answers in the process that implements it (a local binder).
 */
public interface IAppWebSynLoginListener extends IInterface {

    void onException(String errorMsg) throws RemoteException;

    abstract class Stub extends Binder implements IAppWebSynLoginListener {
        private static final String DESCRIPTOR = "cn.dradaria.accountsdk.aidl.IAppWebSynLoginListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IAppWebSynLoginListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IAppWebSynLoginListener ? (IAppWebSynLoginListener) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
