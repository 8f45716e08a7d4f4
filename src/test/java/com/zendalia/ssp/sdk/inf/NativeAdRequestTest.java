package com.zendalia.ssp.sdk.inf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.zendalia.ssp.FakeAdServer;
import com.zendalia.ssp.base.utils.CuidManager;
import com.zendalia.ssp.base.utils.UrlUtils;

import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeAdRequestTest {

    private static final String NATIVE_AD = "{\"request_id\":\"r1\",\"error_code\":0,\"expiration_time\":0,"
            + "\"get_ad_in_same_view_interval\":0,\"adms\":[{\"adslot_id\":\"slot-n\",\"ad_type\":4,"
            + "\"interaction_type\":1,\"w\":640,\"h\":320,\"rqto\":30,\"rdto\":3,\"ctop\":1,\"creative_type\":5,"
            + "\"nativ\":{\"type\":1,\"title\":\"Lake photos\",\"sub_title\":\"Come and see\",\"imgurl\":[\"http://127.0.0.1:1/a.jpg\"],"
            + "\"source\":\"neo\"},\"clkurl\":\"http://127.0.0.1:1/land\",\"imptrackers\":[],\"clktrackers\":[]}]}";

    static void await(AtomicReference<?> result) throws InterruptedException {
        for (int i = 0; i < 500 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Requests a native ad for slot-n and returns the list handed over, or "message code" on failure. */
    private static Object request() throws InterruptedException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdInfFactory.getInstance().attach(activity, "neoshare", true);
        AdInfFactory.getInstance().getAdManager();
        NativeAd ad = AdInfFactory.getInstance().createNativeAd(activity, "slot-n");
        final AtomicReference<Object> result = new AtomicReference<>();
        ad.requestAd(new NativeAdListener() {
            @Override
            public void onAdReach(List<NativeAd.NativeResponse> list) {
                result.set(list);
            }

            @Override
            public void onAdError(String msg, int code) {
                result.set(msg + " " + code);
            }
        });
        await(result);
        return result.get();
    }

    @Test
    public void nativeAdIsRequestedFromTheServerAndHandedToTheListener() throws Exception {
        try (FakeAdServer server = new FakeAdServer(NATIVE_AD)) {
            Object result = request();
            assertTrue(String.valueOf(result), result instanceof List);
            List<?> list = (List<?>) result;
            assertEquals(1, list.size());
            NativeAd.NativeResponse response = (NativeAd.NativeResponse) list.get(0);
            assertEquals("Lake photos", response.getTitle());
            assertEquals("Come and see", response.getSubTitle());
            assertTrue(server.requests.get(server.requests.size() - 1).startsWith("/ssp/ad/request?data="));
        }
    }

    @Test
    public void everyEntryOfTheExtrasIsSentInTheRequestsExtendObject() throws Exception {
        try (FakeAdServer server = new FakeAdServer(NATIVE_AD)) {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            AdInfFactory.getInstance().attach(activity, "neoshare", true);
            AdInfFactory.getInstance().getAdManager();
            NativeAd ad = AdInfFactory.getInstance().createNativeAd(activity, "slot-n");
            Map<String, Object> extend = new LinkedHashMap<>();
            extend.put("page", "home");
            extend.put("pos", 3);
            ad.setExtend(extend);
            final AtomicReference<Object> result = new AtomicReference<>();
            ad.requestAd(new NativeAdListener() {
                @Override
                public void onAdReach(List<NativeAd.NativeResponse> list) {
                    result.set(list);
                }

                @Override
                public void onAdError(String msg, int code) {
                    result.set(msg + " " + code);
                }
            });
            await(result);
            String sent = server.requests.get(server.requests.size() - 1);
            String data = URLDecoder.decode(sent.substring(sent.indexOf("data=") + 5).split("&")[0], "UTF-8");
            JSONObject json = new JSONObject(new String(UrlUtils.decrypt("AES/ECB/PKCS5Padding", data,
                    CuidManager.getCuid().getBytes("UTF-8")), "UTF-8"));
            assertEquals("slot-n", json.getJSONObject("adslot").getString("adslot_id"));
            assertEquals("home", json.getJSONObject("extend").getString("page"));
            assertEquals(3, json.getJSONObject("extend").getInt("pos"));
        }
    }

    @Test
    public void noAdAndWrongAdTypeAnswersReachTheListenerAsErrors() throws Exception {
        try (FakeAdServer server = new FakeAdServer("{\"request_id\":\"r3\",\"error_code\":6}")) {
            assertEquals("无广告 6", request());
        }
        // A splash ad (type 2) answered for a native request fails with -6.
        try (FakeAdServer server = new FakeAdServer(NATIVE_AD.replace("\"ad_type\":4", "\"ad_type\":2"))) {
            assertTrue(String.valueOf(request()).endsWith(" -6"));
        }
    }

    @Test
    public void anEmptyAnswerReachesTheListenerAsAnError() throws Exception {
        try (FakeAdServer server = new FakeAdServer("")) {
            assertEquals("广告返回空集合 -7", request());
        }
    }

    @Test
    public void anAnswerLaterThanTheAdsRequestTimeoutFailsWithMinusTwo() throws Exception {
        try (FakeAdServer server = new FakeAdServer(NATIVE_AD.replace("\"rqto\":30", "\"rqto\":1"))) {
            server.delayMillis = 1200;
            assertTrue(String.valueOf(request()).endsWith(" -2"));
        }
    }

    @Test
    public void withoutNetworkTheRequestFailsWithoutContactingTheServer() throws Exception {
        try (FakeAdServer server = new FakeAdServer(NATIVE_AD)) {
            ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            shadowOf(cm).setActiveNetworkInfo(null);
            assertEquals("无网络 -1280", request());
            assertFalse(server.requests.toString(), server.requests.toString().contains("/ssp/ad/request"));
        }
    }

    @Test
    public void searchAdForAKeywordIsHandedToTheListener() throws Exception {
        String searchAd = NATIVE_AD.replace("\"ad_type\":4", "\"ad_type\":101").replace("\"creative_type\":5", "\"creative_type\":101")
                .replace("\"nativ\":", "\"search\":").replace("Lake photos", "Lake lenses");
        try (FakeAdServer server = new FakeAdServer(searchAd)) {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            AdInfFactory.getInstance().attach(activity, "neoshare", true);
            AdInfFactory.getInstance().getAdManager();
            SearchAd ad = AdInfFactory.getInstance().createSearchAd(activity, "slot-n", "lake");
            final AtomicReference<Object> result = new AtomicReference<>();
            AdInfFactory.getInstance().getAdManager().reqSearchAd(ad, new SearchAdListener() {
                @Override
                public void onAdReach(List<SearchAd.SearcheResponse> list) {
                    result.set(list);
                }

                @Override
                public void onAdError(String msg, int code) {
                    result.set(msg + " " + code);
                }
            });
            await(result);
            assertTrue(String.valueOf(result.get()), result.get() instanceof List);
            SearchAd.SearcheResponse response = (SearchAd.SearcheResponse) ((List<?>) result.get()).get(0);
            assertEquals("Lake lenses", response.getTitle());
            assertEquals("Come and see", response.getSubTitle());
        }
    }
}
