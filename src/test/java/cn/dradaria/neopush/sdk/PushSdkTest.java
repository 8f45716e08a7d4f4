package cn.dradaria.neopush.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import cn.dradaria.neopush.PackageChangeReceiver;
import cn.dradaria.neopush.RebootReceiver;
import cn.dradaria.neopush.commons.CommandMessageHandler;
import cn.dradaria.neopush.protocol.message.ExtraMessages;
import cn.dradaria.neopush.receiver.ShowMsgReceiver;
import cn.dradaria.neopush.service.NeoPushService;
import cn.dradaria.neopush.timers.PingTimer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The push SDK as an app uses it: its commands, its receivers, and a command result coming back to the app's receiver. */
@RunWith(RobolectricTestRunner.class)
public class PushSdkTest {
    private Application app;
    private ShadowApplication shadowApp;

    /** The app's push receiver, found by PushMessageHandler through its RECEIVE_MESSAGE filter. */
    public static class TestReceiver extends PushMessageReceiver {
        static final List<CommandMessage> results = new ArrayList<>();
        static CountDownLatch latch = new CountDownLatch(1);

        @Override
        public void onCommandResult(CommandMessage commandMessage) {
            results.add(commandMessage);
            latch.countDown();
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
    }

    private List<Intent> startedServices() {
        List<Intent> started = new ArrayList<>();
        Intent next;
        while ((next = shadowApp.getNextStartedService()) != null) {
            started.add(next);
        }
        return started;
    }

    private static Intent withAction(List<Intent> intents, String action) {
        for (Intent intent : intents) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void activateRegistersThenActivatesOnceARegIdIsKept() {
        PushCommands.activate(app, "app-id", "app-key", Arrays.asList("news"), "neoShare");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        List<Intent> started = startedServices();
        assertNotNull("the in-app service is stopped first", withAction(started, "COMMAND_STOP"));
        Intent register = withAction(started, "cn.dradaria.neopush.SEND_COMMAND");
        assertEquals(new ComponentName(app, NeoPushService.class), register.getComponent());
        assertEquals("register_app", register.getStringExtra("command"));
        assertEquals("app-id", register.getStringExtra("appId"));
        assertEquals("[\"news\"]", register.getStringExtra("topics"));
        String regId = register.getStringExtra("reg_id");
        assertEquals(40, regId.length());
        assertEquals(regId, PushStore.getRegId(app));

        app.getSharedPreferences("SaveReg", Context.MODE_PRIVATE).edit().putString("RegID", regId).commit();
        PushCommands.activate(app, "app-id", "app-key", Arrays.asList("news"), "neoShare");
        Intent active = withAction(startedServices(), "cn.dradaria.neopush.SEND_COMMAND");
        assertEquals("active", active.getStringExtra("command"));
        assertEquals(regId, active.getStringExtra("reg_id"));
        assertEquals(162, active.getIntExtra(app.getPackageName(), 0));
    }

    @Test
    public void setAliasNeedsARegId() {
        assertEquals(-1, PushCommands.setAlias(app, "uid"));
        Intent unregistered = withAction(startedServices(), "CLICK_SDK_APP_BROADCAST");
        assertEquals(23, unregistered.getIntExtra("message_type", 0));

        PushCommands.activate(app, "app-id", "app-key", new ArrayList<String>(), "neoShare");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        startedServices();
        assertEquals(0, PushCommands.setAlias(app, "uid"));
        Intent alias = withAction(startedServices(), "cn.dradaria.neopush.SEND_COMMAND");
        assertEquals("set_alias", alias.getStringExtra("command"));
        assertEquals("uid", alias.getStringExtra("alias"));
        assertEquals(2, PushCommands.setAlias(app, null));
    }

    @Test
    public void timeTickIsHandedToThePushService() {
        new ShowMsgReceiver().onReceive(app, new Intent(Intent.ACTION_TIME_TICK));
        Intent forwarded = shadowApp.getNextStartedService();
        assertEquals("RECEVE_BROAD_CAST", forwarded.getAction());
        assertEquals(Intent.ACTION_TIME_TICK, forwarded.getStringExtra("BROADCAST_ACTION"));
        assertEquals(NeoPushService.class.getName(), forwarded.getComponent().getClassName());

        new ShowMsgReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        assertNull(shadowApp.getNextStartedService());
    }

    @Test
    public void bootRestartsThePushAndSetsTheMorningCall() {
        new RebootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals("cn.dradaria.neopush.RESTART_PUSH_SERVICE", shadowApp.getNextStartedService().getAction());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm morning = alarms.getNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(morning.triggerAtTime);
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE));
        assertTrue(morning.triggerAtTime > System.currentTimeMillis());
        assertTrue(morning.triggerAtTime - System.currentTimeMillis() <= 24 * 3600 * 1000L);
    }

    @Test
    public void morningWakeupSetsThePingAlarmByTheWakeupStrategy() {
        new RebootReceiver().onReceive(app, new Intent("cn.dradaria.neopush.MORNING_WAKEUP"));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm ping = alarms.getNextScheduledAlarm();
        assertEquals("cn.dradaria.neopush.PING_TIMER", shadowOf(ping.operation).getSavedIntent().getAction());
        long seconds = Math.round((ping.triggerAtTime - System.currentTimeMillis()) / 1000.0);
        if (cn.dradaria.neopush.commons.AppUtil.isNightTime()) {
            // night: a random wait between two and three hours
            assertTrue(seconds >= 7200 && seconds <= 10800);
        } else {
            // day: a wait that grows from 15 minutes by 10 minutes up to 65
            assertTrue(seconds >= 900 && seconds <= 3900);
        }
    }

    @Test
    public void theScreenOnPingAlarmFollowsTheOnStrategy() {
        PingTimer.INSTACE.startPingAlarm(app, true);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm ping = alarms.getNextScheduledAlarm();
        assertEquals("cn.dradaria.neopush.PING_TIMER", shadowOf(ping.operation).getSavedIntent().getAction());
        // day and night alike: the on strategy's fixed 180 seconds
        assertEquals(180, Math.round((ping.triggerAtTime - System.currentTimeMillis()) / 1000.0));
    }

    @Test
    public void onlyThePushPackageBeingReplacedRestartsIt() {
        new PackageChangeReceiver().onReceive(app,
                new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.example.other")));
        assertNull(shadowApp.getNextStartedService());
        new PackageChangeReceiver().onReceive(app,
                new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:cn.dradaria.neopush")));
        assertEquals("cn.dradaria.neopush.RESTART_PUSH_SERVICE", shadowApp.getNextStartedService().getAction());
    }

    private static ByteBuffer textResponse(int type, int code, String text) throws Exception {
        byte[] t = text.getBytes("UTF-8");
        ByteBuffer buf = ByteBuffer.allocate(4 + 3 + t.length);
        buf.put((byte) (type << 2)).put((byte) 0).put((byte) 0).put((byte) (3 + t.length));
        buf.put((byte) code).putShort((short) t.length).put(t);
        return buf;
    }

    @Test
    public void registerAckReachesTheAppsReceiver() throws Exception {
        IntentFilter filter = new IntentFilter("cn.dradaria.neopush.RECEIVE_MESSAGE");
        ComponentName receiver = new ComponentName(app, TestReceiver.class);
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(receiver);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(receiver, filter);
        TestReceiver.results.clear();
        TestReceiver.latch = new CountDownLatch(1);

        // the server's answer to register_app, handed on by the push service to the app's handler
        CommandMessageHandler.dispatchRegisterAck(app,
                new ExtraMessages.TextResponse(textResponse(21, 0, app.getPackageName())));
        Intent result = shadowApp.getNextStartedService();
        assertEquals("CLICK_SDK_APP_BROADCAST", result.getAction());
        Robolectric.buildService(NeoPushService.class, result).create().startCommand(0, 1);
        Intent toHandler = withAction(startedServices(), "cn.dradaria.neopush.RECEIVE_MESSAGE");
        assertEquals(new ComponentName(app.getPackageName(), PushMessageHandler.class.getName()), toHandler.getComponent());

        Robolectric.buildIntentService(PushMessageHandler.class, toHandler).create().get().onHandleIntent(toHandler);
        Intent queued = shadowApp.getNextStartedService();
        assertEquals(MessageHandleService.class.getName(), queued.getComponent().getClassName());
        Robolectric.buildService(MessageHandleService.class, queued).create().startCommand(0, 1);
        assertTrue(TestReceiver.latch.await(5, TimeUnit.SECONDS));
        CommandMessage command = TestReceiver.results.get(0);
        assertEquals("register_app", command.getCommand());
        assertTrue(command.getResult());

        TestReceiver.latch = new CountDownLatch(1);
        CommandMessageHandler.dispatchRegisterAck(app,
                new ExtraMessages.TextResponse(textResponse(21, 3, app.getPackageName())));
        Robolectric.buildService(NeoPushService.class, shadowApp.getNextStartedService()).create().startCommand(0, 1);
        toHandler = withAction(startedServices(), "cn.dradaria.neopush.RECEIVE_MESSAGE");
        Robolectric.buildIntentService(PushMessageHandler.class, toHandler).create().get().onHandleIntent(toHandler);
        Robolectric.buildService(MessageHandleService.class, shadowApp.getNextStartedService()).create().startCommand(0, 1);
        assertTrue(TestReceiver.latch.await(5, TimeUnit.SECONDS));
        assertFalse(TestReceiver.results.get(1).getResult());
    }
}
