package cn.dradaria.neopush;

import static cn.dradaria.neopush.service.PushConnectionFlowTest.await;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import cn.dradaria.neopush.commons.BuildConfig;
import cn.dradaria.neopush.commons.NeoPushSocketManager;
import cn.dradaria.neopush.sdk.PushUtils;
import cn.dradaria.neopush.server.PushServer;
import cn.dradaria.neoshare.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * The push app's test screen: each button sends its command to the push server over the long
 * connection (registration, device report, activation, ping) or closes it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PushApplication.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AppstartActivityTest {
    private PushServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new PushServer();
        server.addApp(app.getPackageName(), BuildConfig.APP_ID, BuildConfig.API_KEY);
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

    private int received(int type) {
        int count = 0;
        for (PushServer.Received r : server.received()) {
            if (r.type == type) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void theButtonsRegisterReportActivatePingAndDisconnect() throws Exception {
        AppstartActivity screen = Robolectric.buildActivity(AppstartActivity.class).setup().get();
        String pkg = app.getPackageName();

        screen.findViewById(R.id.cancel_button).performClick();
        await("the registration", () -> server.registration(pkg) != null);
        Map<String, String> registration = server.registration(pkg);
        assertEquals("testuser", registration.get("alias"));
        assertEquals(PushUtils.encryptDeviceInfo(app, BuildConfig.APP_ID, BuildConfig.API_KEY),
                registration.get("reg_id"));
        await("the connection", NeoPushSocketManager.INSTANCE::isConnect);

        int reports = received(5);
        screen.findViewById(R.id.register_button).performClick();
        await("the device report", () -> received(5) > reports);

        int activations = received(24);
        screen.findViewById(R.id.map_user_id_button).performClick();
        await("the activation", () -> received(24) > activations);

        int pings = received(3);
        screen.findViewById(R.id.attach_user_button).performClick();
        await("the ping", () -> received(3) > pings);

        screen.findViewById(R.id.ping_active_button).performClick();
        await("the disconnection", () -> !NeoPushSocketManager.INSTANCE.isConnect() && !server.isConnected(pkg));
    }
}
