package cn.dradaria.neopush.service;

import static cn.dradaria.neoshare.TestSupport.row;
import static cn.dradaria.neoshare.TestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import cn.dradaria.neopush.commons.BuildConfig;
import cn.dradaria.neopush.commons.NeoPushSocketManager;
import cn.dradaria.neopush.sdk.MessageHandleService;
import cn.dradaria.neopush.sdk.PushCommands;
import cn.dradaria.neopush.sdk.PushMessageHandler;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.login.AppStartActivity;
import cn.dradaria.neoshare.message.view.MessageSkipActivity;
import cn.dradaria.neoshare.service.push.PushHeartBeatService;
import cn.dradaria.neopush.server.PushServer;
import cn.dradaria.apiserver.ApiServer;

import com.welvilio.agent.android.Welvilio;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;

/**
 * The push long connection from the app's start: activate, the push service's register command,
 * the ticket from the device report, the TLS login, registration and activation, a message that
 * the server pushes being acknowledged and shown as a notification, and the notification's click
 * reaching the app's receiver, which opens the message's screen, as a pass-through message reaches it;
 * a signed-in start's alias, answered, making the app ask the API server to resend its messages.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PushConnectionFlowTest {
    private PushServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // the app's icon, which its notifications show
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.icon = android.R.drawable.sym_def_app_icon;
        server = new PushServer();
        server.addApp(app.getPackageName(), "app-id", "app-key");
        server.start();
        BuildConfig.strategyUrl = server.baseUrl() + "strategy";
        HttpsURLConnection.setDefaultSSLSocketFactory(server.clientContext().getSocketFactory());
        System.setProperty("javax.net.ssl.trustStore", server.trustStorePath());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", server.trustStorePassword());
    }

    @After
    public void tearDown() throws Exception {
        // The app's start (one test) starts the APM agent, which is process-wide: it is stopped
        // and forgotten, as a process that has not started has none.
        if (Welvilio.getAgent() != null) {
            Welvilio.getAgent().shutdown();
            java.lang.reflect.Field agent = Welvilio.class.getDeclaredField("agent");
            agent.setAccessible(true);
            agent.set(null, null);
        }
        NeoPushSocketManager.INSTANCE.disConnect();
        server.stop();
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStoreType");
        System.clearProperty("javax.net.ssl.trustStorePassword");
    }

    /** Runs the app's loopers and clock until the condition holds. */
    public static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    private boolean receivedType(int type) {
        for (PushServer.Received r : server.received()) {
            if (r.type == type) {
                return true;
            }
        }
        return false;
    }

    /** The push service as the app's start leaves it: registered and activated at the server. */
    private ServiceController<NeoPushService> connected() throws Exception {
        return connected(() -> PushCommands.activate(app, "app-id", "app-key", Arrays.asList("news"), "neoShare"));
    }

    /** The push service after this activation: registered and activated at the server. */
    private ServiceController<NeoPushService> connected(Runnable activation) throws Exception {
        activation.run();
        Intent[] command = new Intent[1];
        await("the register command", () -> (command[0] = nextStartedService("cn.dradaria.neopush.SEND_COMMAND")) != null);
        Intent register = command[0];
        ServiceController<NeoPushService> service =
                Robolectric.buildService(NeoPushService.class, register).create().startCommand(0, 1);

        String pkg = app.getPackageName();
        await("registration", () -> server.registration(pkg) != null);
        Map<String, String> registration = server.registration(pkg);
        assertEquals(register.getStringExtra("reg_id"), registration.get("reg_id"));
        assertEquals("neoShare", registration.get("alias"));
        await("activation", () -> receivedType(24));
        return service;
    }

    @Test
    public void theAppsStartRegistersItsPushAtTheServer() throws Exception {
        // the push ids that the app's start activates with
        server.addApp(app.getPackageName(), "YOUR_RELEASE_PUSH_APP_ID", "YOUR_RELEASE_PUSH_APP_SECRET");
        connected(() -> Robolectric.buildActivity(AppStartActivity.class).setup());
        assertTrue(NeoPushSocketManager.INSTANCE.isConnect());
    }

    @Test
    public void aSignedInStartsAliasIsAnsweredAndItsMessagesAskedForAgain() throws Exception {
        ApiServer.start();
        ApiServer.awaitQuiet();
        ApiServer.store().clear();
        ApiServer.store().add("session", row("token_id", "t-10", "user_id", "10"));
        User me = new User();
        me.setUserId("10");
        signIn(app, "t-10", me);
        // the API stand-in's resend answer, with the tokens it is asked with
        String resend = "pull/resend_message.action";
        ApiServer.Handler standIn = ReflectionHelpers.<Map<String, ApiServer.Handler>>getStaticField(ApiServer.class, "HANDLERS").get(resend);
        List<String> tokens = new CopyOnWriteArrayList<>();
        ApiServer.register(resend, call -> {
            tokens.add(call.param("token_id"));
            return standIn.handle(call);
        });
        try {
            server.addApp(app.getPackageName(), "YOUR_RELEASE_PUSH_APP_ID", "YOUR_RELEASE_PUSH_APP_SECRET");
            ServiceController<NeoPushService> service = connected(() -> Robolectric.buildActivity(AppStartActivity.class).setup());
            bindable(PushMessageHandler.class,
                    Robolectric.buildService(PushMessageHandler.class).create().get().onBind(new Intent()));
            // the commands' results go to the app's receiver, and its alias command to the push service
            await("the resend request", () -> {
                Intent next = shadowOf(app).getNextStartedService();
                if (next != null && ("CLICK_SDK_APP_BROADCAST".equals(next.getAction())
                        || "cn.dradaria.neopush.SEND_COMMAND".equals(next.getAction()))) {
                    service.withIntent(next).startCommand(0, 2);
                } else if (next != null && next.getComponent() != null
                        && MessageHandleService.class.getName().equals(next.getComponent().getClassName())) {
                    Robolectric.buildService(MessageHandleService.class, next).create().startCommand(0, 1);
                }
                return !tokens.isEmpty();
            });
            assertEquals("10", server.registration(app.getPackageName()).get("alias"));
            assertEquals("t-10", tokens.get(0));
        } finally {
            ApiServer.register(resend, standIn);
        }
    }

    @Test
    public void registersOverTheLongConnectionAndAcknowledgesAMessage() throws Exception {
        connected();
        String pkg = app.getPackageName();
        assertEquals("[\"news\"]", server.registration(pkg).get("topics"));
        assertTrue("the device info is sent once connected", receivedType(5));
        assertTrue(NeoPushSocketManager.INSTANCE.isConnect());

        long id = server.publish(pkg, 2, "Hello", "A new comment", "{}", "{}");
        await("the message's acknowledgement", () -> {
            for (PushServer.Received r : server.received()) {
                if (r.type == 9 && ByteBuffer.wrap(r.body, 1, 8).getLong() == id) {
                    return true;
                }
            }
            return false;
        });
        android.app.NotificationManager nm = (android.app.NotificationManager) app.getSystemService(
                android.content.Context.NOTIFICATION_SERVICE);
        await("the notification", () -> shadowOf(nm).size() > 0);
        android.app.Notification shown = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Hello", shown.extras.getString(android.app.Notification.EXTRA_TITLE));
        assertEquals("A new comment", shown.extras.getString(android.app.Notification.EXTRA_TEXT));

        // a reconnect with a ticket the server no longer knows: refused, the ticket is dropped and a new one fetched
        String oldTicket = cn.dradaria.neopush.sdk.PushStore.getTicketContent(app);
        server.expireTickets();
        NeoPushSocketManager.INSTANCE.disConnect();
        NeoPushSocketManager.INSTANCE.reconnect(app);
        await("a new ticket", () -> {
            String ticket = cn.dradaria.neopush.sdk.PushStore.getTicketContent(app);
            return ticket != null && !ticket.isEmpty() && !ticket.equals(oldTicket);
        });
        await("the login with the new ticket", () -> NeoPushSocketManager.INSTANCE.isConnect());
    }

    /** What a bind to this service of the app gets. */
    private void bindable(Class<?> serviceClass, android.os.IBinder binder) {
        android.content.ComponentName name = new android.content.ComponentName(app, serviceClass);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(name), name, binder);
    }

    /** The next service that the app started with this action or of this class. */
    private Intent nextStartedService(String actionOrClass) {
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            if (actionOrClass.equals(next.getAction()) || (next.getComponent() != null
                    && actionOrClass.equals(next.getComponent().getClassName()))) {
                return next;
            }
        }
        return null;
    }

    @Test
    public void aNotificationsClickOpensItsTargetInTheApp() throws Exception {
        ServiceController<NeoPushService> service = connected();
        String notice = "{\"type\":6,\"msg_id\":\"7\",\"sub_type\":7,\"text\":\"Your circle was approved\","
                + "\"uri\":\"content://circle/circles/42\"}";
        server.publish(app.getPackageName(), 6, "Circle", "Your circle was approved", notice, "{}");
        android.app.NotificationManager nm = (android.app.NotificationManager) app.getSystemService(
                android.content.Context.NOTIFICATION_SERVICE);
        await("the notification", () -> shadowOf(nm).size() > 0);
        shadowOf(app).clearStartedServices();

        // The click goes to the push service, which hands it to the app's push SDK (bound), which
        // fetches the message from the push service (bound) and gives it to the app's receiver.
        bindable(PushMessageHandler.class,
                Robolectric.buildService(PushMessageHandler.class).create().get().onBind(new Intent()));
        bindable(NeoPushService.class, service.get().onBind(new Intent()));
        Intent click = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        service.withIntent(click).startCommand(0, 2);
        Intent[] handle = new Intent[1];
        await("the app's message service",
                () -> (handle[0] = nextStartedService(MessageHandleService.class.getName())) != null);
        Robolectric.buildService(MessageHandleService.class, handle[0]).create().startCommand(0, 1);
        Intent[] opened = new Intent[1];
        await("the message screen", () -> (opened[0] = shadowOf(app).getNextStartedActivity()) != null);

        assertEquals(MessageSkipActivity.class.getName(), opened[0].getComponent().getClassName());
        assertEquals(notice, opened[0].getStringExtra("msgcontent"));

        // A pass-through message goes the same way to the receiver, which hands a signed-in user's on.
        User me = new User();
        me.setUserId("10");
        signIn(app, "t-10", me);
        server.publish(app.getPackageName(), 1, "", "", notice, "{}");
        Intent[] passed = new Intent[1];
        await("the pass-through", () -> (passed[0] = nextStartedService("CLICK_SDK_APP_BROADCAST")) != null);
        service.withIntent(passed[0]).startCommand(0, 3);
        await("the app's message service", () -> (handle[0] = nextStartedService(MessageHandleService.class.getName())) != null);
        Robolectric.buildService(MessageHandleService.class, handle[0]).create().startCommand(0, 1);
        await("the receiver's hand-over", () -> (passed[0] = nextStartedService(PushHeartBeatService.class.getName())) != null);
        assertEquals(notice, passed[0].getStringExtra("msg"));
    }
}
