package cn.dradaria.neoshare.sdk;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback that a client of {@link INeoShareService} registers; the service sends each feed
 * result to it as a Bundle.
 */
public interface ICallback extends IInterface {
    void onCallback(Bundle reply) throws RemoteException;

    public static abstract class Stub extends Binder implements ICallback {
        static final String DESCRIPTOR = "cn.dradaria.neoshare.sdk.ICallback";
        static final int TRANSACTION_onCallback = 1;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ICallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ICallback) {
                return (ICallback) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            if (code == TRANSACTION_onCallback) {
                data.enforceInterface(DESCRIPTOR);
                Bundle in = null;
                if (0 != data.readInt()) {
                    in = Bundle.CREATOR.createFromParcel(data);
                }
                this.onCallback(in);
                reply.writeNoException();
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ICallback {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onCallback(Bundle reply) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel result = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (reply != null) {
                        data.writeInt(1);
                        reply.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(TRANSACTION_onCallback, data, result, 0);
                    result.readException();
                } finally {
                    result.recycle();
                    data.recycle();
                }
            }
        }
    }
}
