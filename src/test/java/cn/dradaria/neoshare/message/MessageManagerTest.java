package cn.dradaria.neoshare.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.circle.view.CircleDetailActivity;
import cn.dradaria.neoshare.message.data.MessageManager;
import cn.dradaria.neoshare.message.listener.MessageListener;
import cn.dradaria.neoshare.message.listener.PriorityObserver;
import cn.dradaria.neoshare.message.model.NeoMessage;
import cn.dradaria.neoshare.message.model.SystemMessage2;
import cn.dradaria.neoshare.message.view.MessageSkipActivity;
import cn.dradaria.neoshare.service.parser.NeoMessageParser;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import cn.dradaria.apiserver.ApiServer;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The message centre's unread counts as the message tab observes them, and a pushed system message
 * from its parsing to the screen that its notification opens.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageManagerTest {
    private static final String CIRCLE_NOTICE =
            "{\"type\":6,\"msg_id\":\"7\",\"sub_type\":7,\"text\":\"Your circle was approved\","
                    + "\"uri\":\"content://circle/circles/42\",\"thumburl\":\"http://127.0.0.1/c.png\"}";

    private final List<Long> systemFlags = new ArrayList<Long>();
    private final List<Long> otherFlags = new ArrayList<Long>();
    private PriorityObserver systemObserver;
    private PriorityObserver otherObserver;

    /** The app's static context, which XApplication sets when it starts. */
    private static void setAppContext(Application app) throws Exception {
        Field field = XApplication.class.getDeclaredField("mContext");
        field.setAccessible(true);
        field.set(null, app);
    }

    private static MessageListener recorder(final List<Long> flags) {
        return new MessageListener() {
            @Override
            public void onFlagChanged(long flag) {
                flags.add(flag);
            }

            @Override
            public void onMessageFlagChanged(long flag, NeoMessage message) {
            }
        };
    }

    @Before
    public void setUp() throws Exception {
        setAppContext(RuntimeEnvironment.getApplication());
        systemObserver = new PriorityObserver(1L, PriorityObserver.LEVEL_HIGH);
        systemObserver.setListener(recorder(systemFlags));
        otherObserver = new PriorityObserver(62L, PriorityObserver.LEVEL_LOW);
        otherObserver.setListener(recorder(otherFlags));
        MessageManager.INSTANCE.addMessageObserver(systemObserver);
        MessageManager.INSTANCE.addMessageObserver(otherObserver);
    }

    @After
    public void tearDown() throws Exception {
        MessageManager.INSTANCE.removeMessageObserver(systemObserver);
        MessageManager.INSTANCE.removeMessageObserver(otherObserver);
        // The context stays set (the next test's application sets its own): the pull's last step
        // (the message's execute) may still run on its thread, and without a context it would
        // break the app's Settings for every later test.
    }

    @Test
    public void countsReachOnlyTheObserversOfTheirKind() {
        MessageManager.INSTANCE.increaseMessageCount("key_system_message_count", 2);
        MessageManager.INSTANCE.increaseMessageCount("key_comment_message_count", 0);

        assertEquals(2, MessageManager.INSTANCE.getMessageCount("key_system_message_count"));
        assertEquals(1, MessageManager.INSTANCE.getMessageCount("key_comment_message_count"));
        assertEquals(Arrays.asList(1L), systemFlags);
        assertEquals(Arrays.asList(2L), otherFlags);

        MessageManager.INSTANCE.clearMessageCount("key_system_message_count");
        assertTrue(MessageManager.INSTANCE.isMessageEmpty("key_system_message_count"));
        assertEquals(Arrays.asList(1L, 1L), systemFlags);
    }

    @Test
    public void pushedCircleNoticeIsCountedAndOpensItsCircle() {
        NeoMessageParser parser = new NeoMessageParser();
        parser.parseData(CIRCLE_NOTICE);
        SystemMessage2 message = (SystemMessage2) parser.parseMessage();
        message.release();
        assertEquals(1, MessageManager.INSTANCE.getMessageCount("key_system_message_count"));
        assertEquals("7", MessageManager.INSTANCE.getLastestMessageId("key_lastest_system_id"));

        Intent push = new Intent(RuntimeEnvironment.getApplication(), MessageSkipActivity.class);
        push.putExtra("msgcontent", CIRCLE_NOTICE);
        MessageSkipActivity skip = Robolectric.buildActivity(MessageSkipActivity.class, push).create().get();
        Intent opened = shadowOf(skip).getNextStartedActivity();
        assertEquals(CircleDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("42", opened.getStringExtra("circle_id"));
        assertTrue(skip.isFinishing());
    }

    @Test
    public void unknownPushOpensTheMessageTab() {
        Intent push = new Intent(RuntimeEnvironment.getApplication(), MessageSkipActivity.class);
        push.putExtra("msgcontent", "{\"type\":6,\"msg_id\":\"8\",\"sub_type\":99}");
        MessageSkipActivity skip = Robolectric.buildActivity(MessageSkipActivity.class, push).create().get();
        Intent opened = shadowOf(skip).getNextStartedActivity();
        assertEquals("cn.dradaria.neoshare.FragmentTabsActivity", opened.getComponent().getClassName());
        assertEquals(2, opened.getIntExtra("tabmanager", -1));
    }

    @Test
    public void pullBringsTheServersNewSystemMessagesIntoTheCount() throws Exception {
        ApiServer.start();
        try {
            ApiServer.store().clear();
            ApiServer.store().add("message", (JsonObject) new JsonParser().parse(CIRCLE_NOTICE));
            ApiServer.store().add("message", (JsonObject) new JsonParser().parse(
                    "{\"type\":6,\"msg_id\":\"3\",\"sub_type\":7,\"uri\":\"content://circle/circles/9\"}"));
            MessageManager.INSTANCE.setLastestMessageId("key_lastest_system_id", "5");

            MessageManager.INSTANCE.startPullMsgs();
            long end = System.currentTimeMillis() + 10000;
            while (!"7".equals(MessageManager.INSTANCE.getLastestMessageId("key_lastest_system_id"))
                    && System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
                Thread.sleep(10);
            }

            assertEquals("only the message newer than the last one seen", 1,
                    MessageManager.INSTANCE.getMessageCount("key_system_message_count"));
            assertEquals("7", MessageManager.INSTANCE.getLastestMessageId("key_lastest_system_id"));
            assertEquals(Arrays.asList(1L), systemFlags);
        } finally {
            ApiServer.store().clear();
            ApiServer.stop();
        }
    }
}
