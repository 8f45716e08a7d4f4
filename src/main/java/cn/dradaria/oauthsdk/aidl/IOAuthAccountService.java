/*
 * Binder interface for three calls that each take an input Bundle and fill an output Bundle. Stub
 * is the receiving side: onTransact checks the interface token, unpacks the optional input, calls
 * the matching abstract method with a fresh result Bundle, and writes that Bundle back. Proxy is
 * the calling side: it writes the token, a presence flag and the input, transacts synchronously,
 * and reads the reply into the caller's second Bundle. asInterface chooses between them, returning
 * the local object in the same process and a Proxy otherwise. Descriptor and transaction codes
 * must match on both ends for calls to route.
 */
package cn.dradaria.oauthsdk.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IOAuthAccountService extends IInterface {
	public void getCode(Bundle arg0, Bundle arg1) throws RemoteException;

	public void getToken(Bundle arg0, Bundle arg1) throws RemoteException;
	
	public void appWebSynlogin(Bundle arg0, Bundle arg1) throws RemoteException;

	public static abstract class Stub extends Binder implements
			IOAuthAccountService {
		/**
		 * Proxy writes this as the interface token and Stub checks it with enforceInterface, which
		 * throws when the tokens differ.
		 */
		private static final String DESCRIPTOR = "cn.dradaria.oauthsdk.aidl.IOAuthAccountService";
		/**
		 * These are the wire ids for the three methods; changing one on only one side sends calls
		 * to the wrong method or to the default handler.
		 */
		static final int TRANSACTION_getCode = 1;
		static final int TRANSACTION_getToken = 2;
		static final int TRANSACTION_appWebSynlogin = 3;

		/**
		 * attachInterface registers this object under DESCRIPTOR so queryLocalInterface in the
		 * same process returns it.
		 */
		public Stub() {
			attachInterface(this,
					DESCRIPTOR);
		}

		public static IOAuthAccountService asInterface(
				IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj
					.queryLocalInterface(DESCRIPTOR);
			// Across processes queryLocalInterface yields null, so the remote binder is wrapped in
			// a Proxy; in-process callers get the Stub itself and skip parceling.
			if ((iin == null)
					|| !(iin instanceof IOAuthAccountService)) {
				return new Proxy(obj);
			}
			return (IOAuthAccountService) iin;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			switch (code) {
			// INTERFACE_TRANSACTION is the framework's descriptor query, answered with DESCRIPTOR
			// alone.
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_getCode: {
				data.enforceInterface(DESCRIPTOR);
				Bundle _arg0;
				// The leading int is the presence flag Proxy writes: 0 means the caller passed
				// null, anything else means a Bundle follows.
				if (data.readInt() != 0) {
					_arg0 = Bundle.CREATOR.createFromParcel(data);
				} else {
					_arg0 = null;
				}
				// The implementation fills this Bundle in place and it is then sent back after a
				// flag of 1.
				Bundle _result = new Bundle();
				this.getCode(_arg0, _result);
				// The status goes before the payload so Proxy's readException consumes it first.
				reply.writeNoException();
				if (_result != null) {
					reply.writeInt(1);
					_result.writeToParcel(reply,
							Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				} else {
					reply.writeInt(0);
				}
				return true;
			}
			case TRANSACTION_getToken: {
				data.enforceInterface(DESCRIPTOR);
				Bundle _arg0;
				if (data.readInt() != 0) {
					_arg0 = Bundle.CREATOR.createFromParcel(data);
				} else {
					_arg0 = null;
				}
				Bundle _result = new Bundle();
				this.getToken(_arg0, _result);
				reply.writeNoException();
				if (_result != null) {
					reply.writeInt(1);
					_result.writeToParcel(reply,
							Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				} else {
					reply.writeInt(0);
				}
				return true;
			}
			case TRANSACTION_appWebSynlogin: {
				data.enforceInterface(DESCRIPTOR);
				Bundle _arg0;
				if (data.readInt() != 0) {
					_arg0 = Bundle.CREATOR.createFromParcel(data);
				} else {
					_arg0 = null;
				}
				Bundle _result = new Bundle();
				this.appWebSynlogin(_arg0, _result);
				reply.writeNoException();
				if (_result != null) {
					reply.writeInt(1);
					_result.writeToParcel(reply,
							Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				} else {
					reply.writeInt(0);
				}
				return true;
			}
			}
			// Codes not handled above fall through to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IOAuthAccountService {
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
			public void getCode(Bundle arg0, Bundle arg1)
					throws RemoteException {
				// Both parcels come from the pool and are recycled in finally even when transact
				// or readException throws.
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					if (arg0 != null) {
						_data.writeInt(1);
						arg0.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					// Flags 0 make the call synchronous: this thread blocks until the remote
					// onTransact returns.
					mRemote.transact(
							Stub.TRANSACTION_getCode,
							_data, _reply, 0);
					// Rethrows an exception reported by the remote side before any payload is
					// read.
					_reply.readException();
					if (0 != _reply.readInt()) {
						// arg1 is filled in place, so the caller must pass a non-null Bundle to
						// receive the result.
						arg1.readFromParcel(_reply);
					}
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void getToken(Bundle arg0, Bundle arg1)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					if (arg0 != null) {
						_data.writeInt(1);
						arg0.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					mRemote.transact(
							Stub.TRANSACTION_getToken,
							_data, _reply, 0);
					_reply.readException();
					if (0 != _reply.readInt()) {
						arg1.readFromParcel(_reply);
					}
				} finally {
					_reply.recycle();
					_data.recycle();
				}

			}

			@Override
			public void appWebSynlogin(Bundle arg0, Bundle arg1) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					if (arg0 != null) {
						_data.writeInt(1);
						arg0.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					mRemote.transact(Stub.TRANSACTION_appWebSynlogin,
							_data, _reply, 0);
					_reply.readException();
					if (0 != _reply.readInt()) {
						arg1.readFromParcel(_reply);
					}
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}
	}
}
