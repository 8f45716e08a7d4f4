package cn.dradaria.neoshare.sdk;

import static cn.dradaria.neoshare.TestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;

import cn.dradaria.neoshare.feed.model.User;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Another app bound to the share service: its commands are answered in the reply bundle, and a
 * callback it registered hears what the service reports later.
 */
@RunWith(RobolectricTestRunner.class)
public class NeoShareServiceTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private INeoShareService service;

    @Before
    public void bind() {
        NeoShareService created = Robolectric.buildService(NeoShareService.class).create().get();
        service = (INeoShareService) (
                created.onBind(new Intent(context, NeoShareService.class)));
    }

    private Bundle command(String cmd) throws RemoteException {
        Bundle request = new Bundle();
        request.putString("cmd", cmd);
        Bundle reply = new Bundle();
        service.dispatchCommand(request, reply);
        return reply;
    }

    @Test
    public void judgeLoginAnswersWhetherTheUserIsSignedIn() throws RemoteException {
        Bundle visitor = command("judge_login");
        assertEquals(0, visitor.getInt("errorcode", -1));
        assertFalse(visitor.getBoolean("login_state", true));

        User me = new User();
        me.setUserId("10");
        signIn(context, "t-10", me);

        assertTrue(command("judge_login").getBoolean("login_state"));
    }

    @Test
    public void showCtaIsReportedToTheRegisteredCallback() throws RemoteException {
        final List<Bundle> heard = new ArrayList<>();
        service.registerCallback(new ICallback.Stub() {
            @Override
            public void onCallback(Bundle reply) {
                heard.add(reply);
            }
        });

        assertEquals(0, command("show_cta").getInt("errorcode", -1));
        assertEquals(1, heard.size());
        assertEquals("ctacallbackname_success", heard.get(0).getString("ctacallbackname"));
        // a command it does not know leaves the reply empty
        assertTrue(command("no_such_command").isEmpty());
    }

    @Test
    public void everyRegisteredClientHearsTheEvent() throws RemoteException {
        final List<Bundle> heard = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            service.registerCallback(new ICallback.Stub() {
                @Override
                public void onCallback(Bundle reply) {
                    heard.add(reply);
                }
            });
        }
        command("show_cta");
        assertEquals(2, heard.size());
    }
}
