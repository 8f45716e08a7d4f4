/*
 * Defines a Binder interface with three calls: register an ICallback, unregister an ICallback, and
 * dispatch a command carried in a Bundle, with a second Bundle for output. The nested Stub runs on
 * the service side. For each incoming transaction it checks the interface descriptor, reads the
 * arguments from the Parcel, calls the matching abstract method and writes the result into the
 * reply.
 */
package cn.dradaria.neoshare.sdk;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface INeoShareService extends IInterface {
    void      registerCallback(ICallback cb) throws RemoteException;
    void      unregisterCallback(ICallback cb) throws RemoteException;
    boolean   dispatchCommand(Bundle in, Bundle out) throws RemoteException;

    public static abstract class Stub extends Binder implements INeoShareService {
        /**
         * onTransact dispatches on these codes, so a client must send the same numbers. Any other
         * code is passed to Binder's default handling at the end of onTransact.
         */
        static final int TRANSACTION_dispatchCommand = 1;
        static final int TRANSACTION_registerCallback = 2;
        static final int TRANSACTION_unregisterCallback = 3;

        public Stub() {
            // Links this object to the descriptor, so a lookup with the same descriptor in the
            // same process gets this object back instead of a proxy.
            this.attachInterface(this, "cn.dradaria.neoshare.sdk.INeoShareService");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch(code) {
                // Answers a descriptor query with the same string that the other cases pass to
                // enforceInterface.
                case INTERFACE_TRANSACTION:
                    reply.writeString("cn.dradaria.neoshare.sdk.INeoShareService");
                    return true;
                case TRANSACTION_dispatchCommand: {
                    data.enforceInterface("cn.dradaria.neoshare.sdk.INeoShareService");
                    Bundle in = null;
                    // An int flag comes before each Bundle, and zero means null was sent. So
                    // dispatchCommand can receive null for either argument.
                    if (0 != data.readInt()) {
                        in = Bundle.CREATOR.createFromParcel(data);
                    }

                    Bundle out = null;
                    if (0 != data.readInt()) {
                        out = Bundle.CREATOR.createFromParcel(data);
                    }

                    // The implementation fills out, and it is then sent back. The reply holds, in
                    // order: the no-exception marker, the boolean as 1 or 0, a presence flag, then
                    // the out Bundle. A client must read it in that order.
                    boolean res = this.dispatchCommand(in, out);
                    reply.writeNoException();
                    reply.writeInt(res? 1 : 0);

                    if (out != null) {
                        reply.writeInt(1);
                        out.writeToParcel(reply,Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }

                    return true;
                }
                case TRANSACTION_registerCallback: {
                    data.enforceInterface("cn.dradaria.neoshare.sdk.INeoShareService");
                    // The raw binder is wrapped by ICallback.Stub.asInterface before it is passed
                    // to registerCallback.
                    this.registerCallback(ICallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterCallback: {
                    data.enforceInterface("cn.dradaria.neoshare.sdk.INeoShareService");
                    this.unregisterCallback(ICallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
            }

            return super.onTransact(code, data, reply, flags);
        }

    }
}
