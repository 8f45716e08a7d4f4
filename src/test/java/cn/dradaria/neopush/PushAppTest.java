package cn.dradaria.neopush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import cn.dradaria.neopush.commons.AppUtil;
import cn.dradaria.neopush.sdk.CommandMessage;
import cn.dradaria.neopush.sdk.MessageHandleService;
import cn.dradaria.neopush.sdk.PushActivity;
import cn.dradaria.neopush.sdk.PushMessage;
import cn.dradaria.neopush.sdk.PushMessageReceiver;
import cn.dradaria.neopush.service.DataUploadService;
import cn.dradaria.neopush.strategy.WakeupConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;

/** The stand-alone push app: its start, its own receiver's pass-through messages, and the relay activity. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PushApplication.class)
public class PushAppTest {

    public static class RelayReceiver extends PushMessageReceiver {
        static final java.util.concurrent.CountDownLatch received = new java.util.concurrent.CountDownLatch(1);
        static CommandMessage result;

        @Override
        public void onCommandResult(CommandMessage commandMessage) {
            result = commandMessage;
            received.countDown();
        }
    }

    private static void awaitTrue(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(condition.call());
    }

    @Test
    public void startReportsTheAppStartEvent() {
        Context app = RuntimeEnvironment.getApplication();
        assertEquals(app, PushApplication.getAppContext());
        Intent event = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("push_app_start", event.getAction());
        assertEquals(DataUploadService.class.getName(), event.getComponent().getClassName());
        assertEquals(AppUtil.getRelateId(app), event.getStringExtra("relate_id"));
    }

    @Test
    public void passThroughMessagesSetTheApp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PushMessage crashUpload = new PushMessage();
        crashUpload.setContent("{\"type\":5,\"content\":{\"isUpload\":false}}");
        AppUtil.setUploadCrashLog(app, true);
        new ControllerMessageReceiver().onMessages(Collections.singletonList(crashUpload));
        awaitTrue(() -> !AppUtil.isUploadCrashLog(app));

        PushMessage wakeup = new PushMessage();
        wakeup.setContent("{\"type\":1,\"content\":\"{\\\"version\\\":\\\"7\\\"}\"}");
        new ControllerMessageReceiver().onMessages(Collections.singletonList(wakeup));
        awaitTrue(() -> "7".equals(WakeupConfiguration.getInstance().getVersion()));
    }

    @Test
    public void relayActivityHandsTheMessageToTheAppsReceiver() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ComponentName receiver = new ComponentName(app, RelayReceiver.class);
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(receiver);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(receiver,
                new IntentFilter("cn.dradaria.neopush.RECEIVE_MESSAGE"));
        Intent message = new Intent("cn.dradaria.neopush.RECEIVE_MESSAGE").putExtra("message_type", 21).putExtra("result_code", 0);
        PushActivity activity = Robolectric.buildActivity(PushActivity.class, message).create().get();
        assertTrue(activity.isFinishing());
        Intent queued;
        do { // past the start's statistics events
            queued = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (queued != null && !MessageHandleService.class.getName().equals(queued.getComponent().getClassName()));
        assertNotNull(queued);
        Robolectric.buildService(MessageHandleService.class, queued).create().startCommand(0, 1);
        assertTrue(RelayReceiver.received.await(5, java.util.concurrent.TimeUnit.SECONDS));
        assertEquals("register_app", RelayReceiver.result.getCommand());
    }
}
