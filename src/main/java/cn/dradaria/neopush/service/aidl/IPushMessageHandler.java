package cn.dradaria.neopush.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/** A client app's push message handler, bound by the push service: hands over a result and reports the SDK version. */
public interface IPushMessageHandler extends IInterface {

    void handleMessage(long messageId, int messageType, int messageSubType, String packName, int resultCode,
            String topics, String reason) throws RemoteException;

    int getState() throws RemoteException;

    abstract class IPushMessageHandlerStub extends Binder implements IPushMessageHandler {
        private static final String DESCRIPTOR = "cn.dradaria.neopush.service.aidl.IPushMessageHandler";
        static final int TRANSACTION_handleMessage = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getState = IBinder.FIRST_CALL_TRANSACTION + 1;

        public IPushMessageHandlerStub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IPushMessageHandler asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IPushMessageHandler) {
                return (IPushMessageHandler) local;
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
                case TRANSACTION_handleMessage: {
                    data.enforceInterface(DESCRIPTOR);
                    long messageId = data.readLong();
                    int messageType = data.readInt();
                    int messageSubType = data.readInt();
                    String packName = data.readString();
                    int resultCode = data.readInt();
                    String topics = data.readString();
                    handleMessage(messageId, messageType, messageSubType, packName, resultCode, topics, data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getState:
                    data.enforceInterface(DESCRIPTOR);
                    int state = getState();
                    reply.writeNoException();
                    reply.writeInt(state);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IPushMessageHandler {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void handleMessage(long messageId, int messageType, int messageSubType, String packName,
                    int resultCode, String topics, String reason) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(messageId);
                    data.writeInt(messageType);
                    data.writeInt(messageSubType);
                    data.writeString(packName);
                    data.writeInt(resultCode);
                    data.writeString(topics);
                    data.writeString(reason);
                    remote.transact(TRANSACTION_handleMessage, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getState() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_getState, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
