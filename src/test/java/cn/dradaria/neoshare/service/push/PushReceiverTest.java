package cn.dradaria.neoshare.service.push;

import static cn.dradaria.neoshare.TestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import cn.dradaria.neopush.sdk.PushMessage;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.feed.view.WebviewActivity;
import cn.dradaria.neoshare.message.view.MessageSkipActivity;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What the push SDK hands the app's receiver: a pushed system message becomes a notification that
 * opens its page, and a message of the skip kind opens the message skip screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PushReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void signedIn() {
        User me = new User();
        me.setUserId("10");
        signIn(app, "t-10", me);
    }

    private static PushMessage push(int type, String content) {
        PushMessage message = new PushMessage();
        message.setMessageId(77);
        message.setType(type);
        message.setContent(content);
        return message;
    }

    @Test
    public void aPushedSystemMessageIsNotifiedAndOpensItsPage() {
        List<PushMessage> pushed = Collections.singletonList(push(1,
                "{\"type\":6,\"msg_id\":\"31\",\"sub_type\":8,\"text\":\"New page\","
                        + "\"uri\":\"http://127.0.0.1/page\"}"));
        new PushReceiver().onMessages(pushed);

        // no screen is listening: the message goes to the push service, which notifies
        Intent handOver = shadowOf(app).getNextStartedService();
        assertEquals(PushHeartBeatService.class.getName(), handOver.getComponent().getClassName());
        Robolectric.buildService(PushHeartBeatService.class, handOver).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(1, shown.size());
        Notification notification = shown.get(0);
        assertEquals("New page", shadowOf(notification).getContentText().toString());
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(WebviewActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("http://127.0.0.1/page", opens.getStringExtra("url"));
    }

    @Test
    public void aPushedWallpaperNoticeWithoutAPageIsNotNotified() {
        new PushReceiver().onMessages(Collections.singletonList(push(1,
                "{\"type\":6,\"msg_id\":\"32\",\"sub_type\":8,\"leaderboard_type\":1,\"text\":\"New wallpaper\"}")));
        Robolectric.buildService(PushHeartBeatService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
    }

    @Test
    public void aSkipMessageOpensTheMessageSkipScreen() {
        new PushReceiver().onMessage(push(6, "{\"skip\":\"feed\"}"));

        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(MessageSkipActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("{\"skip\":\"feed\"}", started.getStringExtra("msgcontent"));
    }

    @Test
    public void aSkipMessageThatCarriesAnUpdateNoticeOpensTheMessageSkipScreen() {
        String update = "{\"type\":3,\"text\":\"A new version\"}";
        new PushReceiver().onMessage(push(6, update));

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MessageSkipActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(update, started.getStringExtra("msgcontent"));
    }
}
