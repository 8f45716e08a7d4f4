/*
 * Binder interface for asking a service, possibly in another process, to trim a video between
 * startMs and endMs into outPath and report back through an ITrimmerVideoCallback. Stub decodes
 * transaction 1 on the service side and Proxy encodes it on the caller side. Both use the order:
 * source path, output path, start, end, callback binder. The callback travels as a binder, so the
 * service receives a callback it can call across processes.
 */
package cn.dradaria.neoshare.video;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 *
 *   IPC接口
 *
 */
public interface ITrimmerVideoService extends IInterface {
    void trimVideo(String videoPath, String outPath, int startMs, int endMs,
            ITrimmerVideoCallback callback) throws RemoteException;

    abstract class Stub extends Binder implements ITrimmerVideoService {
        private static final String DESCRIPTOR = "cn.dradaria.neoshare.video.ITrimmerVideoService";
        static final int TRANSACTION_trimVideo = 1;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ITrimmerVideoService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof ITrimmerVideoService) {
                return (ITrimmerVideoService) iin;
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
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_trimVideo: {
                    data.enforceInterface(DESCRIPTOR);
                    String videoPath = data.readString();
                    String outPath = data.readString();
                    int startMs = data.readInt();
                    int endMs = data.readInt();
                    // The callback binder is turned back into an interface, so a null binder from
                    // the caller reaches trimVideo as null.
                    ITrimmerVideoCallback callback = ITrimmerVideoCallback.Stub
                            .asInterface(data.readStrongBinder());
                    this.trimVideo(videoPath, outPath, startMs, endMs, callback);
                    // The reply is written only after trimVideo returns, so the caller stays
                    // blocked for that long.
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ITrimmerVideoService {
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
            public void trimVideo(String videoPath, String outPath, int startMs, int endMs,
                    ITrimmerVideoCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(videoPath);
                    _data.writeString(outPath);
                    _data.writeInt(startMs);
                    _data.writeInt(endMs);
                    // A null callback is sent as a null binder instead of failing.
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    // Flag 0 makes the caller wait until the service's trimVideo returns; an
                    // exception written into the reply is rethrown by readException.
                    mRemote.transact(Stub.TRANSACTION_trimVideo, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
