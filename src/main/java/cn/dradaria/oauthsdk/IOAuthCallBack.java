package cn.dradaria.oauthsdk;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Binder callback through which the web authorize screen and the account app report an OAuth
 * result back to the caller, in the same or another process.
 */
public interface IOAuthCallBack extends IInterface {

    void onError(OAuthError error) throws RemoteException;

    void onSuccess(OAuthToken token) throws RemoteException;

    void onUserInfo(UserInfo info) throws RemoteException;

    void onCode(Bundle data) throws RemoteException;

    void onToken(Bundle data) throws RemoteException;

    abstract class Stub extends Binder implements IOAuthCallBack {
        private static final String DESCRIPTOR = "cn.dradaria.oauthsdk.IOAuthCallBack";
        static final int TRANSACTION_onError = 1;
        static final int TRANSACTION_onSuccess = 2;
        static final int TRANSACTION_onUserInfo = 3;
        static final int TRANSACTION_onCode = 4;
        static final int TRANSACTION_onToken = 5;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IOAuthCallBack asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IOAuthCallBack) {
                return (IOAuthCallBack) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onError:
                    data.enforceInterface(DESCRIPTOR);
                    onError(data.readInt() != 0 ? OAuthError.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onSuccess:
                    data.enforceInterface(DESCRIPTOR);
                    onSuccess(data.readInt() != 0 ? OAuthToken.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onUserInfo:
                    data.enforceInterface(DESCRIPTOR);
                    onUserInfo(data.readInt() != 0 ? UserInfo.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onCode:
                    data.enforceInterface(DESCRIPTOR);
                    onCode(data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onToken:
                    data.enforceInterface(DESCRIPTOR);
                    onToken(data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IOAuthCallBack {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            private void call(int code, Parcelable arg) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (arg != null) {
                        data.writeInt(1);
                        arg.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onError(OAuthError error) throws RemoteException {
                call(TRANSACTION_onError, error);
            }

            @Override
            public void onSuccess(OAuthToken token) throws RemoteException {
                call(TRANSACTION_onSuccess, token);
            }

            @Override
            public void onUserInfo(UserInfo info) throws RemoteException {
                call(TRANSACTION_onUserInfo, info);
            }

            @Override
            public void onCode(Bundle data) throws RemoteException {
                call(TRANSACTION_onCode, data);
            }

            @Override
            public void onToken(Bundle data) throws RemoteException {
                call(TRANSACTION_onToken, data);
            }
        }
    }
}
