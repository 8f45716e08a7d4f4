package com.zendalia.ssp.sdk.inf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.zendalia.ssp.FakeAdServer;
import com.zendalia.ssp.sdk.listener.AdEventListener;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashAdTest {

    /** A 1x1 PNG. */
    static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 13, 'I', 'H', 'D', 'R', 0, 0, 0, 1,
            0, 0, 0, 1, 8, 6, 0, 0, 0, 0x1f, 0x15, (byte) 0xc4, (byte) 0x89, 0, 0, 0, 13, 'I', 'D', 'A', 'T', 0x78,
            (byte) 0x9c, 0x63, (byte) 0xf8, (byte) 0xcf, (byte) 0xc0, (byte) 0xf0, 0x1f, 0, 5, 0, 1, (byte) 0xff, (byte) 0x89,
            (byte) 0x99, 0x3d, 0x1d, 0, 0, 0, 0, 'I', 'E', 'N', 'D', (byte) 0xae, 0x42, 0x60, (byte) 0x82};

    public static class Home extends Activity {
    }

    private static String splashAd(FakeAdServer server, int interactionType) {
        return "{\"request_id\":\"r2\",\"error_code\":0,\"expiration_time\":0,\"get_ad_in_same_view_interval\":0,"
                + "\"adms\":[{\"adslot_id\":\"slot-s\",\"ad_type\":2,\"interaction_type\":" + interactionType + ","
                + "\"w\":1080,\"h\":1920,\"rqto\":30,\"rdto\":30,\"ctop\":1,\"creative_type\":2,"
                + "\"imgurl\":\"" + server.url("/splash.png") + "\",\"clkurl\":\"" + server.url("/landing") + "\","
                + "\"imptrackers\":[],\"clktrackers\":[\"" + server.url("/clk") + "\"],\"exposuretrackers\":[]}]}";
    }

    private final List<String> events = new CopyOnWriteArrayList<>();
    private Activity activity;
    private boolean countdown = true;

    private SplashAd showSplash(FakeAdServer server, int interactionType) throws Exception {
        server.routes.put("/splash.png", PNG);
        server.routes.put("/ssp/ad/request", splashAd(server, interactionType).getBytes("UTF-8"));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdInfFactory factory = AdInfFactory.getInstance();
        factory.attach(activity, "neoshare", true);
        SplashAd splash = factory.createSplashAd(activity, Home.class, "slot-s");
        splash.showCountDown(countdown);
        factory.getAdManager().showSplashAd(activity, splash, new AdEventListener() {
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
        });
        for (int i = 0; i < 500 && !events.contains("show"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(events.toString(), events.contains("show"));
        return splash;
    }

    /** Runs the main looper until the activity starts its next one, which must be the target Home. */
    private void awaitHomeStarted() throws InterruptedException {
        Intent next = null;
        for (int i = 0; i < 600 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
            next = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull(events.toString(), next);
        assertEquals(Home.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void splashIsShownOverTheActivityThenOpensTheTarget() throws Exception {
        try (FakeAdServer server = new FakeAdServer("")) {
            SplashAd splash = showSplash(server, 1);
            ViewGroup content = activity.findViewById(android.R.id.content);
            assertEquals(splash.getAdView(), content.getChildAt(content.getChildCount() - 1));

            // The countdown (3 s of wall-clock time by default) ends the splash and opens the
            // target activity.
            awaitHomeStarted();
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void splashWithoutCountdownStillClosesAfterItsShowTime() throws Exception {
        countdown = false;
        try (FakeAdServer server = new FakeAdServer("")) {
            showSplash(server, 1);
            awaitHomeStarted();
        }
    }

    @Test
    public void clickOnABrowserAdOpensTheLandingPageAndSendsTheClickTracker() throws Exception {
        try (FakeAdServer server = new FakeAdServer("")) {
            SplashAd splash = showSplash(server, 3);
            splash.getAdView().performClick();
            Intent browser = null;
            for (int i = 0; i < 500 && (browser == null || !server.requests.contains("/clk")); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                Thread.sleep(10);
                Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (started != null && Intent.ACTION_VIEW.equals(started.getAction())) {
                    browser = started;
                }
            }
            assertNotNull(browser);
            assertEquals(server.url("/landing"), browser.getDataString());
            assertTrue(server.requests.toString(), server.requests.contains("/clk"));
        }
    }

    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void clickOnALandingPageAdOpensThePageInTheAdsWebDialog() throws Exception {
        try (FakeAdServer server = new FakeAdServer("")) {
            SplashAd splash = showSplash(server, 1);
            splash.getAdView().performClick();
            WebView page = null;
            for (int i = 0; i < 300 && page == null; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                Thread.sleep(10);
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog != null && dialog.isShowing()) {
                    page = findWebView(dialog.getWindow().getDecorView());
                }
            }
            assertNotNull(page);
            assertEquals(server.url("/landing"), shadowOf(page).getLastLoadedUrl());
        }
    }
}
