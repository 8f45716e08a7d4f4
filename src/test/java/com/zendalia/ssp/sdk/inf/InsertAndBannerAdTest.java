package com.zendalia.ssp.sdk.inf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zendalia.ssp.FakeAdServer;
import com.zendalia.ssp.sdk.listener.AdEventListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class InsertAndBannerAdTest {

    private final List<String> events = new CopyOnWriteArrayList<>();

    private final AdEventListener listener = new AdEventListener() {
        @Override
        public void onAdFailed(String e, int code) {
            events.add("failed " + e);
        }

        @Override
        public void onAdReady() {
            events.add("ready");
        }

        @Override
        public void onAdShow() {
            events.add("show");
        }

        @Override
        public void onAdClose(int closeType) {
            events.add("close");
        }

        @Override
        public void onAdError(int e) {
            events.add("error " + e);
        }
    };

    /** Serves one image ad of adType for slotId and returns a started activity. */
    private static Activity serve(FakeAdServer server, String slotId, int adType) throws Exception {
        server.routes.put("/ad.png", SplashAdTest.PNG);
        server.routes.put("/ssp/ad/request", ("{\"request_id\":\"r5\",\"error_code\":0,\"expiration_time\":0,"
                + "\"get_ad_in_same_view_interval\":0,\"adms\":[{\"adslot_id\":\"" + slotId + "\",\"ad_type\":" + adType + ","
                + "\"interaction_type\":1,\"w\":600,\"h\":500,\"rqto\":30,\"rdto\":30,\"ctop\":1,\"creative_type\":2,"
                + "\"imgurl\":\"" + server.url("/ad.png") + "\",\"clkurl\":\"" + server.url("/landing") + "\","
                + "\"imptrackers\":[],\"clktrackers\":[]}]}").getBytes("UTF-8"));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdInfFactory.getInstance().attach(activity, "neoshare", true);
        return activity;
    }

    private void awaitShow() throws InterruptedException {
        for (int i = 0; i < 500 && !events.contains("show"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(events.toString(), events.contains("show"));
    }

    @Test
    public void interstitialAdIsShownInADialog() throws Exception {
        try (FakeAdServer server = new FakeAdServer("")) {
            Activity activity = serve(server, "slot-i", 3);
            AdInfFactory.getInstance().getAdManager().showInsertAdView(activity, "slot-i", listener);
            awaitShow();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog != null && dialog.isShowing());
        }
    }

    @Test
    public void bannerAdIsAddedOverTheActivityAtTheGravity() throws Exception {
        try (FakeAdServer server = new FakeAdServer("")) {
            Activity activity = serve(server, "slot-b", 1);
            AdInfFactory.getInstance().getAdManager().showBanner(activity, "slot-b", Gravity.BOTTOM, listener);
            awaitShow();
            ViewGroup content = activity.findViewById(android.R.id.content);
            View banner = content.getChildAt(content.getChildCount() - 1);
            assertEquals(Gravity.BOTTOM, ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity);
        }
    }
}
