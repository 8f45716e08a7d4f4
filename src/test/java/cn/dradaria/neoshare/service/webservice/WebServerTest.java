package cn.dradaria.neoshare.service.webservice;

import static cn.dradaria.neoshare.TestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.feed.view.FeedDetailActivity;
import cn.dradaria.neoshare.login.view.LoginActivity;

import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The local web server that a page in the browser calls: a feed link opens the feed's detail
 * screen.
 */
@RunWith(RobolectricTestRunner.class)
public class WebServerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<WebServer> server;

    private int start() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        System.setProperty("neoshare.webserver.port", String.valueOf(port));
        server = Robolectric.buildService(WebServer.class).create();
        return port;
    }

    /** A page's request to the local server, then the screen that it opened. */
    private Intent call(int port, String query) throws Exception {
        HttpURLConnection connection = null;
        for (int attempt = 0; connection == null; attempt++) {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/?" + query).openConnection();
                assertEquals(200, c.getResponseCode());
                connection = c;
            } catch (java.net.ConnectException notYet) {
                if (attempt > 50) {
                    throw notYet;
                }
                Thread.sleep(100);
            }
        }
        connection.disconnect();
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null) {
                return started;
            }
            Thread.sleep(100);
        }
        return null;
    }

    @Test
    public void aFeedLinkOpensTheFeedDetail() throws Exception {
        int port = start();

        User me = new User();
        me.setUserId("10");
        signIn(app, "t-10", me);

        Intent feed = call(port, "from=page&feed_id=f-9");
        assertNotNull(feed);
        assertEquals(FeedDetailActivity.class.getName(), feed.getComponent().getClassName());
        assertEquals("f-9", feed.getStringExtra("feed_id"));
    }

    @Test
    public void aVisitorsFeedLinkOpensTheLogin() throws Exception {
        Intent login = call(start(), "from=page&feed_id=f-9");
        assertNotNull(login);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
    }

    @After
    public void stop() {
        if (server != null) {
            server.destroy();
        }
        System.clearProperty("neoshare.webserver.port");
    }
}
