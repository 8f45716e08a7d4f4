/*
 * Defines a binder interface that moves Bundles between processes through two calls, one that
 * waits for a reply and one that does not. A caller gets an IDataTransfer from asInterface, which
 * returns the local object when it is in the same process and otherwise a Proxy that packs
 * arguments into a Parcel and calls transact. On the serving side, onTransact unpacks by
 * transaction code and dispatches to the implementation's transfer or transferAsync. Both sides
 * must write and read in the same order: interface token, a 0/1 presence flag, then the Bundle; a
 * transfer reply carries an exception slot, a flag and the result Bundle.
 */
package cn.dradaria.trafficcontrol.ipc;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IDataTransfer extends IInterface {
    public static abstract class Stub extends Binder implements cn.dradaria.trafficcontrol.ipc.IDataTransfer {
        /**
         * The proxy writes this string as the interface token and the stub checks it with
         * enforceInterface, so both ends must use the same value; it is also the key passed to
         * queryLocalInterface.
         */
        private static final String DESCRIPTOR = "cn.dradaria.trafficcontrol.interfaces.IDataTransfer";
        /**
         * Transaction codes shared by Proxy and onTransact; changing one side alone sends calls to
         * the wrong branch or to super.onTransact.
         */
        static final int TRANSACTION_transfer = 1;
        static final int TRANSACTION_transferAsync = 2;

        /**
         * Client-side object used when the binder lives in another process; its only state is the
         * remote binder.
         */
        private static class Proxy implements cn.dradaria.trafficcontrol.ipc.IDataTransfer {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void transfer(Bundle request, Bundle result) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // A leading int tells the reader whether a Bundle follows: 0 for a null
                    // request, or 1 followed by the Bundle's data.
                    if (request != null) {
                        data.writeInt(1);
                        request.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    this.remote.transact(Stub.TRANSACTION_transfer, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        result.readFromParcel(reply);
                    }
                } finally {
                    // Both parcels come from a pool and are returned in finally, so they are
                    // released even when transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void transferAsync(Bundle request) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (request != null) {
                        data.writeInt(1);
                        request.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // one-way call, no reply parcel
                    this.remote.transact(Stub.TRANSACTION_transferAsync, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }

        /**
         * Returns null for a null binder, and the local implementation when queryLocalInterface
         * finds one under DESCRIPTOR. In every other case it returns a new Proxy, so same-process
         * callers skip parcelling.
         */
        public static cn.dradaria.trafficcontrol.ipc.IDataTransfer asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            return (queryLocalInterface == null || !(queryLocalInterface instanceof cn.dradaria.trafficcontrol.ipc.IDataTransfer)) ? new Proxy(iBinder) : (cn.dradaria.trafficcontrol.ipc.IDataTransfer) queryLocalInterface;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_transfer:
                    // Throws before any argument is read when the caller's interface token differs
                    // from DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    Bundle request;
                    if (data.readInt() != 0) {
                        request = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        request = null;
                    }
                    // A fresh Bundle is always passed, so implementations may write into result
                    // without a null check.
                    Bundle result = new Bundle();
                    transfer(request, result);
                    // This reply layout mirrors what Proxy.transfer reads: the no-exception
                    // marker, the presence flag, then the Bundle.
                    reply.writeNoException();
                    if (result != null) {
                        reply.writeInt(1);
                        result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                case TRANSACTION_transferAsync:
                    data.enforceInterface(DESCRIPTOR);
                    // Nothing is written to reply, which matches the proxy passing no reply
                    // parcel.
                    transferAsync(data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null);
                    return true;
                // Answers the framework's descriptor query with DESCRIPTOR.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    /**
     * request may arrive as null, and the implementation writes its output into result.
     */
    void transfer(Bundle request, Bundle result) throws RemoteException;

    void transferAsync(Bundle request) throws RemoteException;
}
