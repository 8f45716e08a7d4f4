package cn.dradaria.accountsdk.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The phone's account service, which the account app exports and the SDK binds to.
 * Its Stub answers in the process that implements it (a local binder).
 */
public interface INBAccountService extends IInterface {

    void getSystemAccountInfo(IGetAccountInfoListener listener) throws RemoteException;

    void getThirdBindInfo(IGetThirdBindInfoListener listener) throws RemoteException;

    void getCloudSpace(IGetAccountInfoListener listener) throws RemoteException;

    void getBaiduAccountInfo(IGetBaiduAccountInfoListener listener) throws RemoteException;

    void startBindBaiduAccount(boolean forceBind, IGetBaiduAccountInfoListener listener) throws RemoteException;

    void checkPassword(String password, ICheckPasswordListener listener) throws RemoteException;

    void appWebSynlogin(String webUrl, IAppWebSynLoginListener listener) throws RemoteException;

    abstract class Stub extends Binder implements INBAccountService {
        private static final String DESCRIPTOR = "cn.dradaria.accountsdk.aidl.INBAccountService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static INBAccountService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof INBAccountService ? (INBAccountService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
