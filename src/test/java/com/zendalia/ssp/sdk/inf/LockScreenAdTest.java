package com.zendalia.ssp.sdk.inf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.graphics.Bitmap;

import com.zendalia.ssp.FakeAdServer;
import com.zendalia.ssp.base.core.lockscreen.LockScreenManager;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LockScreenAdTest {

    private static AtomicReference<Object[]> request(String slotId) throws InterruptedException {
        final AtomicReference<Object[]> result = new AtomicReference<>();
        LockScreenAd ad = AdInfFactory.getInstance().createLockScreenAd(slotId);
        ad.requestAd(new LockScreenAdListener() {
            @Override
            public void onAdLoaded(LockScreenAd.LockScreenResponse response, Bitmap bitmap, boolean isvideo) {
                result.set(new Object[] {response, bitmap});
            }
        });
        NativeAdRequestTest.await(result);
        return result;
    }

    /** Serves one lock-screen ad, "Night sky", with its image for slotId. */
    private static void serve(FakeAdServer server, String slotId, long endTime) throws Exception {
        server.routes.put("/lock.png", SplashAdTest.PNG);
        server.routes.put("/ssp/ad/request", ("{\"request_id\":\"r4\",\"error_code\":0,\"expiration_time\":0,"
                + "\"get_ad_in_same_view_interval\":0,\"adms\":[{\"adslot_id\":\"" + slotId + "\",\"ad_type\":7,"
                + "\"interaction_type\":1,\"w\":1080,\"h\":1920,\"rqto\":30,\"rdto\":30,\"ctop\":1,\"creative_type\":3,"
                + "\"mix\":{\"title\":\"Night sky\",\"sub_title\":\"Tonight's best\",\"imgurl\":\"\",\"acimgurl\":\""
                + server.url("/lock.png") + "\",\"bg_color\":\"000000\",\"text_color\":\"ffffff\"},"
                + "\"clkurl\":\"" + server.url("/landing") + "\",\"end_time\":" + endTime + ",\"imptrackers\":[],"
                + "\"clktrackers\":[]}]}").getBytes("UTF-8"));
    }

    @Test
    public void aStartedLockScreenManagerFetchesAnAdWhenTheScreenTurnsOn() throws Exception {
        AdInfFactory.getInstance().attach(RuntimeEnvironment.getApplication(), "neoshare", true);
        AdInfFactory.getInstance().getAdManager();
        try (FakeAdServer server = new FakeAdServer("")) {
            serve(server, "slot-m", System.currentTimeMillis() / 1000 + 3600);
            final AtomicReference<Object[]> result = new AtomicReference<>();
            // as a host starts it; made here on this test's application, as the factory's is kept from the first attach
            new LockScreenManager(RuntimeEnvironment.getApplication()).start(new LockScreenAdListener() {
                @Override
                public void onAdLoaded(LockScreenAd.LockScreenResponse response, Bitmap bitmap, boolean isvideo) {
                    result.set(new Object[] {response, bitmap});
                }
            }, "slot-m", 2, false);
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
            NativeAdRequestTest.await(result);
            assertNotNull(result.get());
            assertEquals("Night sky", ((LockScreenAd.LockScreenResponse) result.get()[0]).getTitle());
        }
    }

    @Test
    public void lockScreenAdIsFetchedWithItsImageThenServedFromTheCache() throws Exception {
        AdInfFactory.getInstance().attach(RuntimeEnvironment.getApplication(), "neoshare", true);
        AdInfFactory.getInstance().getAdManager();
        long endTime = System.currentTimeMillis() / 1000 + 3600;
        try (FakeAdServer server = new FakeAdServer("")) {
            serve(server, "slot-l", endTime);
            Object[] fetched = request("slot-l").get();
            assertNotNull(fetched);
            assertEquals("Night sky", ((LockScreenAd.LockScreenResponse) fetched[0]).getTitle());
            assertNotNull(fetched[1]);
        }
        // The server is gone: a new lock-screen ad gets the cached one, still in date.
        Object[] cached = request("slot-l").get();
        assertNotNull(cached);
        assertEquals("Night sky", ((LockScreenAd.LockScreenResponse) cached[0]).getTitle());
        assertEquals("Tonight's best", ((LockScreenAd.LockScreenResponse) cached[0]).getSubTitle());
    }

    @Test
    public void theAdsTypeAndSizeAreTheServedOnes() throws Exception {
        AdInfFactory.getInstance().attach(RuntimeEnvironment.getApplication(), "neoshare", true);
        AdInfFactory.getInstance().getAdManager();
        try (FakeAdServer server = new FakeAdServer("")) {
            serve(server, "slot-t", System.currentTimeMillis() / 1000 + 3600);
            LockScreenAd.LockScreenResponse response = (LockScreenAd.LockScreenResponse) request("slot-t").get()[0];
            assertEquals(7, response.getType());
            assertEquals(1080, response.getW());
            assertEquals(1920, response.getH());
        }
    }
}
