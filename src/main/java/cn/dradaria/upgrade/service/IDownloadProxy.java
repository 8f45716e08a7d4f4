/*
 * Defines a Binder interface for controlling remote work (start, stop, pause, priority, a named
 * flag, a limit and a status query) together with the code that carries each call between
 * processes. A caller turns an IBinder into an IDownloadProxy with asInterface. That returns the
 * Stub object itself when the binder lives in the same process, and otherwise wraps the binder in
 * Proxy. Proxy writes the interface token and arguments into a Parcel and sends one transaction
 * code. Stub.onTransact on the receiving side checks the token, reads the arguments in the same
 * order, calls the concrete implementation and writes the reply. Both ends must agree on the
 * codes, the argument order and DESCRIPTOR.
 */
package cn.dradaria.upgrade.service;

public interface IDownloadProxy extends android.os.IInterface {
  void start() throws android.os.RemoteException;

  void stop() throws android.os.RemoteException;

  void setPriority(int priority) throws android.os.RemoteException;

  void pause() throws android.os.RemoteException;

  void setFlag(java.lang.String flag, boolean enable) throws android.os.RemoteException;

  void setLimit(int limit) throws android.os.RemoteException;

  int getStatus() throws android.os.RemoteException;

  public abstract static class Stub extends android.os.Binder implements IDownloadProxy {
    /**
     * Token that every Proxy call writes and every Stub case checks with enforceInterface; a
     * parcel carrying a different string is refused, so this value must match on both ends of the
     * connection.
     */
    private static final java.lang.String DESCRIPTOR = "cn.dradaria.upgrade.service.DownloadBinderProxy";

    public Stub() {
      // Registering this object under DESCRIPTOR makes queryLocalInterface on the same binder
      // return it, which lets asInterface skip parceling for callers in this process.
      this.attachInterface(this, DESCRIPTOR);
    }

    /**
     * Returns null for a null binder, the local object for an in-process binder, and otherwise a
     * new Proxy that forwards every call through transact.
     */
    public static IDownloadProxy asInterface(android.os.IBinder obj) {
      if ((obj == null)) {
        return null;
      }
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      // The instanceof check keeps a local object registered under this descriptor but of another
      // type from being cast; such a binder is wrapped in a Proxy instead.
      if (((iin != null) && (iin instanceof IDownloadProxy))) {
        return ((IDownloadProxy) iin);
      }
      return new Proxy(obj);
    }

    @Override public android.os.IBinder asBinder() {
      return this;
    }

    /**
     * Each case must read arguments in exactly the order the matching Proxy method wrote them
     * after the token. writeNoException goes before any result, so Proxy.readException finds the
     * status first and only then reads the value.
     */
    @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags)
        throws android.os.RemoteException {
      switch (code) {
        // Answers a descriptor query without checking the token, since the caller may not yet know
        // which interface it is talking to.
        case INTERFACE_TRANSACTION: {
          reply.writeString(DESCRIPTOR);
          return true;
        }
        case TRANSACTION_start: {
          data.enforceInterface(DESCRIPTOR);
          start();
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_stop: {
          data.enforceInterface(DESCRIPTOR);
          stop();
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_setPriority: {
          data.enforceInterface(DESCRIPTOR);
          int _arg0;
          _arg0 = data.readInt();
          setPriority(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_pause: {
          data.enforceInterface(DESCRIPTOR);
          pause();
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_setFlag: {
          data.enforceInterface(DESCRIPTOR);
          String key;
          key = data.readString();
          // The boolean travels as an int: Proxy writes 1 or 0, and any nonzero value reads back
          // as true.
          boolean enable = data.readInt() != 0;
          setFlag(key, enable);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_setLimit: {
          data.enforceInterface(DESCRIPTOR);
          int _arg0;
          _arg0 = data.readInt();
          setLimit(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_getStatus: {
          data.enforceInterface(DESCRIPTOR);
          int _result = getStatus();
          reply.writeNoException();
          reply.writeInt(_result);
          return true;
        }
      }
      // Codes not listed here, including any future call this side does not know, go to the base
      // Binder handling.
      return super.onTransact(code, data, reply, flags);
    }

    /**
     * Codes are offsets from FIRST_CALL_TRANSACTION: start is +0 and getStatus is +6. Inserting or
     * reordering one shifts the numbers an existing peer uses, so a new call belongs after the
     * last.
     */
    static final int TRANSACTION_start = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_stop = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_setPriority = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
    static final int TRANSACTION_pause = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
    static final int TRANSACTION_setFlag = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
    static final int TRANSACTION_setLimit = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);

    static final int TRANSACTION_getStatus = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);

    /**
     * Client side of the binder: each method marshals its call into a Parcel, sends it and waits
     * until the remote Stub has replied.
     */
    private static class Proxy implements IDownloadProxy {
      private android.os.IBinder remote;

      Proxy(android.os.IBinder remote) {
        this.remote = remote;
      }

      @Override public android.os.IBinder asBinder() {
        return remote;
      }

      /**
       * Two parcels come from the pool and go back in finally, even when transact throws. Flags 0
       * make the call synchronous. readException rethrows an exception the remote side reported
       * with a supported type.
       */
      @Override public void start() throws android.os.RemoteException {
        android.os.Parcel data = android.os.Parcel.obtain();
        android.os.Parcel reply = android.os.Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          remote.transact(Stub.TRANSACTION_start, data, reply, 0);
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override public void stop() throws android.os.RemoteException {
        android.os.Parcel data = android.os.Parcel.obtain();
        android.os.Parcel reply = android.os.Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          remote.transact(Stub.TRANSACTION_stop, data, reply, 0);
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override public void setPriority(int priority) throws android.os.RemoteException {
        android.os.Parcel data = android.os.Parcel.obtain();
        android.os.Parcel reply = android.os.Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeInt(priority);
          remote.transact(Stub.TRANSACTION_setPriority, data, reply, 0);
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override public void pause() throws android.os.RemoteException {
        android.os.Parcel data = android.os.Parcel.obtain();
        android.os.Parcel reply = android.os.Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          remote.transact(Stub.TRANSACTION_pause, data, reply, 0);
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public void setFlag(java.lang.String flag, boolean enable) throws android.os.RemoteException {
        android.os.Parcel data = android.os.Parcel.obtain();
        android.os.Parcel reply = android.os.Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          // String first, then the flag as an int; Stub.onTransact reads them in this order.
          data.writeString(flag);
          data.writeInt((enable ? 1 : 0));
          remote.transact(Stub.TRANSACTION_setFlag, data, reply, 0);
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override public void setLimit(int minSize) throws android.os.RemoteException {
        android.os.Parcel data = android.os.Parcel.obtain();
        android.os.Parcel reply = android.os.Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeInt(minSize);
          remote.transact(Stub.TRANSACTION_setLimit, data, reply, 0);
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * _result is only read after readException; if the remote call failed, the method leaves by
       * exception and the return is never reached.
       */
      @Override public int getStatus() throws android.os.RemoteException {
        android.os.Parcel data = android.os.Parcel.obtain();
        android.os.Parcel reply = android.os.Parcel.obtain();
        int _result;
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          remote.transact(Stub.TRANSACTION_getStatus, data, reply, 0);
          reply.readException();
          _result = reply.readInt();
        } finally {
          reply.recycle();
          data.recycle();
        }
        return _result;
      }
    }
  }
}
