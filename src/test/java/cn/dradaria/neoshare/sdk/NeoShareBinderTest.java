package cn.dradaria.neoshare.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The share service's binder protocol as another app speaks it: a command bundle goes in, the
 * reply bundle comes back, and a registered callback is reached through its binder.
 */
@RunWith(RobolectricTestRunner.class)
public class NeoShareBinderTest {

    private static final String DESCRIPTOR = "cn.dradaria.neoshare.sdk.INeoShareService";

    private ICallback registered;

    private final INeoShareService.Stub service = new INeoShareService.Stub() {
        @Override
        public void registerCallback(ICallback cb) {
            registered = cb;
        }

        @Override
        public void unregisterCallback(ICallback cb) {
            registered = null;
        }

        @Override
        public boolean dispatchCommand(Bundle in, Bundle out) {
            out.putString("echo", in.getString("cmd"));
            return "judge_login".equals(in.getString("cmd"));
        }
    };

    @Test
    public void aCommandIsAnsweredWithItsResultAndReplyBundle() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        Bundle in = new Bundle();
        in.putString("cmd", "judge_login");
        data.writeInterfaceToken(DESCRIPTOR);
        data.writeInt(1);
        in.writeToParcel(data, 0);
        data.writeInt(1);
        new Bundle().writeToParcel(data, 0);
        data.setDataPosition(0);

        assertTrue(service.transact(1, data, reply, 0));
        reply.setDataPosition(0);
        reply.readException();
        assertEquals(1, reply.readInt());
        assertEquals(1, reply.readInt());
        Bundle out = Bundle.CREATOR.createFromParcel(reply);
        assertEquals("judge_login", out.getString("echo"));
    }

    @Test
    public void aRegisteredCallbackIsReachedThroughItsBinder() throws RemoteException {
        final Bundle[] received = new Bundle[1];
        ICallback.Stub client = new ICallback.Stub() {
            @Override
            public void onCallback(Bundle reply) {
                received[0] = reply;
            }
        };
        assertSame(client, ICallback.Stub.asInterface(client));

        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(DESCRIPTOR);
        data.writeStrongBinder(client.asBinder());
        data.setDataPosition(0);
        Parcel reply = Parcel.obtain();
        assertTrue(service.transact(2, data, reply, 0));
        assertNotNull(registered);

        Bundle result = new Bundle();
        result.putString("feedcallbackname", "onSuccess");
        registered.onCallback(result);
        assertEquals("onSuccess", received[0].getString("feedcallbackname"));
    }

    @Test
    public void aRemoteCallbackGoesThroughTheProxy() throws RemoteException {
        final Bundle[] received = new Bundle[1];
        final ICallback.Stub client = new ICallback.Stub() {
            @Override
            public void onCallback(Bundle reply) {
                received[0] = reply;
            }
        };
        // A binder that does not hand out the local object, as a binder from another process.
        IBinder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return client.onTransact(code, data, reply, flags);
            }
        };
        ICallback proxy = ICallback.Stub.asInterface(remote);
        assertTrue(proxy != client);
        Bundle result = new Bundle();
        result.putInt("feed_oper_type", 2);
        proxy.onCallback(result);
        assertEquals(2, received[0].getInt("feed_oper_type"));
    }
}
