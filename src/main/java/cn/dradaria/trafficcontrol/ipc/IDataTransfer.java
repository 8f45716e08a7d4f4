package cn.dradaria.trafficcontrol.ipc;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDataTransfer extends IInterface {
    public static abstract class Stub extends Binder implements cn.dradaria.trafficcontrol.ipc.IDataTransfer {
        /**
         * Both sides must use this same token; enforceInterface rejects a transaction written with
         * any other descriptor.
         */
        private static final String DESCRIPTOR = "cn.dradaria.trafficcontrol.interfaces.IDataTransfer";
        static final int TRANSACTION_transfer = 1;
        static final int TRANSACTION_transferAsync = 2;

        private static class Proxy implements cn.dradaria.trafficcontrol.ipc.IDataTransfer {
            private IBinder remote;

            Proxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void transfer(Bundle request, Bundle result) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (request != null) {
                        // The int is a presence flag: any nonzero value means a Bundle follows,
                        // zero means null. The receiver only tests for nonzero.
                        obtain.writeInt(Stub.TRANSACTION_transfer);
                        request.writeToParcel(obtain, 0);
                    } else {
                        obtain.writeInt(0);
                    }
                    this.remote.transact(Stub.TRANSACTION_transfer, obtain, obtain2, 0);
                    // Rethrows an exception the remote side wrote with writeException before any
                    // result is read.
                    obtain2.readException();
                    if (obtain2.readInt() != 0) {
                        // Fills the caller's Bundle in place, so result must be non-null whenever
                        // the reply carries a Bundle.
                        result.readFromParcel(obtain2);
                    }
                } finally {
                    // Both parcels come from a pool and are returned even when transact or
                    // readException throws.
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public void transferAsync(Bundle request) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (request != null) {
                        // Same nonzero presence flag as in transfer; onTransact only checks for
                        // nonzero.
                        obtain.writeInt(Stub.TRANSACTION_transfer);
                        request.writeToParcel(obtain, 0);
                    } else {
                        obtain.writeInt(0);
                    }
                    // one-way call, no reply parcel
                    this.remote.transact(Stub.TRANSACTION_transferAsync, obtain, null, Stub.TRANSACTION_transfer);
                } finally {
                    obtain.recycle();
                }
            }
        }

        /**
         * Returns the local object directly when the binder lives in this process, so calls skip
         * marshalling; otherwise wraps it in a Proxy.
         */
        public static cn.dradaria.trafficcontrol.ipc.IDataTransfer asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            return (queryLocalInterface == null || !(queryLocalInterface instanceof cn.dradaria.trafficcontrol.ipc.IDataTransfer)) ? new Proxy(iBinder) : (cn.dradaria.trafficcontrol.ipc.IDataTransfer) queryLocalInterface;
        }

        @Override
        public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
            switch (i) {
                case TRANSACTION_transfer /*1*/:
                    parcel.enforceInterface(DESCRIPTOR);
                    Bundle createFromParcel;
                    if (parcel.readInt() != 0) {
                        createFromParcel = Bundle.CREATOR.createFromParcel(parcel);
                    } else {
                        createFromParcel = null;
                    }
                    // A fresh Bundle is always passed, so implementations may write into bundle2
                    // without a null check.
                    Bundle bundle2 = new Bundle();
                    transfer(createFromParcel, bundle2);
                    parcel2.writeNoException();
                    // Never false here; the flag is always 1 and the reply always carries a
                    // Bundle.
                    if (bundle2 != null) {
                        parcel2.writeInt(TRANSACTION_transfer);
                        bundle2.writeToParcel(parcel2, TRANSACTION_transfer);
                    } else {
                        parcel2.writeInt(0);
                    }
                    return true;
                case TRANSACTION_transferAsync /*2*/:
                    parcel.enforceInterface(DESCRIPTOR);
                    // No reply is written; a one-way caller passes no reply parcel.
                    transferAsync(parcel.readInt() != 0 ? Bundle.CREATOR.createFromParcel(parcel) : null);
                    return true;
                case INTERFACE_TRANSACTION:
                    parcel2.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(i, parcel, parcel2, i2);
            }
        }
    }

    void transfer(Bundle bundle, Bundle bundle2) throws RemoteException;

    void transferAsync(Bundle bundle) throws RemoteException;
}
