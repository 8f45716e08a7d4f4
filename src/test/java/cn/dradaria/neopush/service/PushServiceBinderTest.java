package cn.dradaria.neopush.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import cn.dradaria.neopush.database.MessageDbHelper;
import cn.dradaria.neopush.protocol.message.MessageContent;
import cn.dradaria.neopush.service.aidl.INBPushService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The push service's binder: an app fetches its cached pass-through messages once; others' are refused. */
@RunWith(RobolectricTestRunner.class)
public class PushServiceBinderTest {

    private static MessageContent passThrough(long id, String packageName, long endTime) {
        MessageContent mc = new MessageContent();
        mc.messageId = id;
        mc.packageName = packageName;
        mc.type = 1;
        mc.title = "t" + id;
        mc.content = "{\"n\":" + id + "}";
        mc.endTime = endTime;
        return mc;
    }

    @Test
    public void passThroughMessagesAreHandedOutOnceAndOnlyToTheirApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long inAnHour = System.currentTimeMillis() / 1000 + 3600;
        assertTrue(MessageDbHelper.cacheNewMessage(app, passThrough(7, app.getPackageName(), inAnHour)));
        // the same message again is not cached twice
        assertTrue(!MessageDbHelper.cacheNewMessage(app, passThrough(7, app.getPackageName(), inAnHour)));
        MessageDbHelper.cacheNewMessage(app, passThrough(8, app.getPackageName(), 1));
        MessageDbHelper.cacheNewMessage(app, passThrough(9, "com.example.other", inAnHour));

        IBinder binder = Robolectric.buildService(NeoPushService.class, new Intent()).create().get().onBind(new Intent());
        INBPushService service = INBPushService.INBPushServiceStub.asInterface(binder);
        assertNull("another app's messages", service.getBundle("com.example.other"));
        Bundle messages = service.getBundle(app.getPackageName());
        assertNotNull(messages);
        assertEquals("only the unexpired message", 1, messages.size());
        Bundle first = messages.getBundle("message_1");
        assertEquals(7, first.getLong("message_id"));
        assertEquals("{\"n\":7}", first.getString("content"));
        assertNull("handed out once", service.getBundle(app.getPackageName()));
    }
}
