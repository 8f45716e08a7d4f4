package cn.dradaria.neoshare.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import cn.dradaria.apiserver.ApiServer;
import cn.dradaria.neoshare.message.data.MessageManager;
import cn.dradaria.neoshare.message.model.BreathingInfo;
import cn.dradaria.neoshare.utils.BreathingIconUtils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The message receivers that the manifest declares: the puller's start broadcast starts the
 * periodic unread pull, and the launcher's broadcast ends the breathing icon.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageReceiversTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** No screen of an earlier test still watches (the manager is process-wide). */
    @Before
    @After
    public void stopThePuller() {
        while (MessageManager.INSTANCE.isRunning()) {
            MessageManager.INSTANCE.stopWatching();
        }
        ApiServer.store().clear();
    }

    @Test
    public void thePullerStartBroadcastPullsTheServersNewMessages() throws Exception {
        ApiServer.start();
        ApiServer.store().clear();
        ApiServer.store().add("message", (JsonObject) new JsonParser().parse(
                "{\"type\":6,\"msg_id\":\"9\",\"sub_type\":7,\"text\":\"approved\",\"uri\":\"content://circle/circles/42\"}"));

        app.sendBroadcast(new Intent("cn.dradaria.neoshare.start_for_each_puller").setPackage(app.getPackageName()));
        long end = System.currentTimeMillis() + 10000;
        while (!"9".equals(MessageManager.INSTANCE.getLastestMessageId("key_lastest_system_id"))
                && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }

        assertTrue(MessageManager.INSTANCE.isRunning());
        assertEquals("9", MessageManager.INSTANCE.getLastestMessageId("key_lastest_system_id"));
        assertEquals(1, MessageManager.INSTANCE.getMessageCount("key_system_message_count"));
    }

    @Test
    public void theLaunchersBroadcastEndsTheBreathingIcon() {
        BreathingInfo info = new BreathingInfo();
        info.setIconMsg("new award");
        BreathingIconUtils.showBreathIcon(app, info);
        assertNotNull(BreathingIconUtils.getBreathingInfoCache(app));

        app.sendBroadcast(new Intent().setClassName(app, BreathingIconReceiver.class.getName()));
        ShadowLooper.idleMainLooper();

        assertNull(BreathingIconUtils.getBreathingInfoCache(app));
    }
}
