package cn.dradaria.neopush.service.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/** The push service's binder interface: a client package fetches its pass-through and clicked messages. */
public interface INBPushService extends IInterface {

    Bundle getBundle(String packageName) throws RemoteException;

    Bundle getBundleAt(long msgId, String packageName) throws RemoteException;

    abstract class INBPushServiceStub extends Binder implements INBPushService {
        private static final String DESCRIPTOR = "cn.dradaria.neopush.service.aidl.INBPushService";
        static final int TRANSACTION_getBundle = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getBundleAt = IBinder.FIRST_CALL_TRANSACTION + 1;

        public INBPushServiceStub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static INBPushService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof INBPushService) {
                return (INBPushService) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_getBundle:
                    data.enforceInterface(DESCRIPTOR);
                    writeBundle(reply, getBundle(data.readString()));
                    return true;
                case TRANSACTION_getBundleAt: {
                    data.enforceInterface(DESCRIPTOR);
                    long msgId = data.readLong();
                    writeBundle(reply, getBundleAt(msgId, data.readString()));
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static void writeBundle(Parcel reply, Bundle result) {
            reply.writeNoException();
            if (result != null) {
                reply.writeInt(1);
                result.writeToParcel(reply, 0);
            } else {
                reply.writeInt(0);
            }
        }

        private static class Proxy implements INBPushService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            private Bundle call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public Bundle getBundle(String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeString(packageName);
                return call(TRANSACTION_getBundle, data);
            }

            @Override
            public Bundle getBundleAt(long msgId, String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeLong(msgId);
                data.writeString(packageName);
                return call(TRANSACTION_getBundleAt, data);
            }
        }
    }
}
