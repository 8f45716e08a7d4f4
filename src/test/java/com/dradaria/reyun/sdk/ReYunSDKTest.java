package com.dradaria.reyun.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.dradaria.reyun.utils.ReyunDatabase;
import com.zendalia.ssp.FakeAdServer;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReYunSDKTest {

    private static int stored(Application app) {
        ReyunDatabase db = ReyunDatabase.getInstance(app);
        db.open();
        int count = db.countGame();
        db.close();
        return count;
    }

    /** The app's own trackers (umeng.ReYun) may have started the SDK in an earlier test of this JVM. */
    @Before
    public void freshSdk() throws Exception {
        java.lang.reflect.Field instance = SdkConfig.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void trackedEventsArePostedInABatchAndDeletedOnSuccess() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (FakeAdServer server = new FakeAdServer("{\"code\":0}")) {
            System.setProperty("reyun.api.base", server.url("/"));
            server.routes.put("/fetchtime", "{\"code\":0,\"data\":{\"sysTime\":1700000000}}".getBytes(StandardCharsets.UTF_8));
            server.routes.put("/fetchpolicy", ("{\"code\":0,\"data\":[{\"app_key\":\"key\",\"audit\":false,"
                    + "\"policys\":[{\"key\":\"realtime\"}]}]}").getBytes(StandardCharsets.UTF_8));
            ReYunSDK.getInstance().setSendBySelf(true);
            ReYunSDK.getInstance().init(app, "app", "key", "store", "push");
            ReYunSDK.getInstance().trackEventWithData("share", Collections.<String, Object>singletonMap("photo", "p1"));

            boolean posted = false;
            for (int i = 0; i < 500 && !(posted && stored(app) == 0); i++) {
                Thread.sleep(10);
                for (int r = 0; r < Math.min(server.requests.size(), server.bodies.size()); r++) {
                    posted |= server.requests.get(r).equals("/batch") && server.bodies.get(r).contains("share");
                }
            }
            assertTrue(server.requests.toString(), posted);
            assertTrue(server.requests.contains("/fetchpolicy"));
            assertEquals(0, stored(app));
        } finally {
            System.clearProperty("reyun.api.base");
        }
    }
}
