package cn.dradaria.neopush.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import cn.dradaria.neopush.commons.BuildConfig;
import cn.dradaria.neopush.commons.NeoPushSocketManager;
import cn.dradaria.neopush.sdk.PushCommands;
import cn.dradaria.neopush.server.PushServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

/**
 * The push long connection from the app's start: activate, the push service's register command,
 * the ticket from the device report, the TLS login, registration and activation, and a message
 * that the server pushes being acknowledged and shown as a notification.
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
        android.content.pm.PackageInfo installed = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        installed.applicationInfo.icon = android.R.drawable.sym_def_app_icon;
        shadowOf(app.getPackageManager()).installPackage(installed);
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
    public void tearDown() {
        NeoPushSocketManager.INSTANCE.disConnect();
        server.stop();
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStoreType");
        System.clearProperty("javax.net.ssl.trustStorePassword");
    }

    /** Runs the app's loopers and clock until the condition holds. */
    private static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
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

    @Test
    public void registersOverTheLongConnectionAndAcknowledgesAMessage() throws Exception {
        PushCommands.activate(app, "app-id", "app-key", Arrays.asList("news"), "neoShare");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Intent register = null;
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            if ("cn.dradaria.neopush.SEND_COMMAND".equals(next.getAction())) {
                register = next;
            }
        }
        assertNotNull(register);
        Robolectric.buildService(NeoPushService.class, register).create().startCommand(0, 1);

        String pkg = app.getPackageName();
        await("registration", () -> server.registration(pkg) != null);
        Map<String, String> registration = server.registration(pkg);
        assertEquals(register.getStringExtra("reg_id"), registration.get("reg_id"));
        assertEquals("neoShare", registration.get("alias"));
        assertEquals("[\"news\"]", registration.get("topics"));
        await("activation", () -> receivedType(24));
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
}
