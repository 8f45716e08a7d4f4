/*
 * Binder interface through which a trimming service reports back to its caller: trim started,
 * succeeded with an output path, or failed with a message. Stub is the receiving side and decodes
 * transaction codes 1 to 3 into calls on its implementation. Proxy is the sending side; it packs
 * each call into a Parcel and sends it through the remote binder. Both sides use the same
 * descriptor and carry a single string argument, so the codes, descriptor and argument order must
 * stay identical on both ends.
 */
package cn.dradaria.neoshare.video;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 *
 *   IPC回调接口
 *
 */
public interface ITrimmerVideoCallback extends IInterface {
    void trimStart(String videoPath) throws RemoteException;

    void trimSuccess(String path) throws RemoteException;

    void trimFail(String msg) throws RemoteException;

    abstract class Stub extends Binder implements ITrimmerVideoCallback {
        /**
         * Written as the interface token by Proxy and checked by enforceInterface in onTransact,
         * so both processes must use the same value or incoming calls throw.
         */
        private static final String DESCRIPTOR = "cn.dradaria.neoshare.video.ITrimmerVideoCallback";
        static final int TRANSACTION_trimStart = 1;
        static final int TRANSACTION_trimSuccess = 2;
        static final int TRANSACTION_trimFail = 3;

        public Stub() {
            // Registering the descriptor lets queryLocalInterface find this object when the caller
            // is in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the object itself when the binder lives in this process, which skips parceling.
         * Otherwise it wraps the binder in a Proxy, and a null binder gives null.
         */
        public static ITrimmerVideoCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof ITrimmerVideoCallback) {
                return (ITrimmerVideoCallback) iin;
            }
            return new ITrimmerVideoCallback.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                // Answers the platform's query for this interface's descriptor.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_trimStart: {
                    // Each case checks the token, reads the string, calls the method and writes an
                    // empty no-exception reply. Unknown codes fall through to Binder's default
                    // handling.
                    data.enforceInterface(DESCRIPTOR);
                    String videoPath = data.readString();
                    this.trimStart(videoPath);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_trimSuccess: {
                    data.enforceInterface(DESCRIPTOR);
                    String path = data.readString();
                    this.trimSuccess(path);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_trimFail: {
                    data.enforceInterface(DESCRIPTOR);
                    String msg = data.readString();
                    this.trimFail(msg);
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ITrimmerVideoCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void trimStart(String videoPath) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(videoPath);
                    // Flag 0 makes a two-way call that blocks until the receiver returns.
                    // readException rethrows any exception the receiver wrote into the reply, and
                    // the finally block recycles both parcels even if transact throws.
                    mRemote.transact(Stub.TRANSACTION_trimStart, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void trimSuccess(String path) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(path);
                    mRemote.transact(Stub.TRANSACTION_trimSuccess, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void trimFail(String msg) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(msg);
                    mRemote.transact(Stub.TRANSACTION_trimFail, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
