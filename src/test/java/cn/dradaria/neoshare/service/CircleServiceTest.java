package cn.dradaria.neoshare.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.provider.Settings;

import cn.dradaria.apiserver.ApiServer;
import cn.dradaria.apiserver.Store;
import cn.dradaria.neoshare.discovery.model.RecommendItem;
import cn.dradaria.neoshare.discovery.model.RecommendList;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.service.callback.ContestServiceListener;
import cn.dradaria.neoshare.service.callback.ServiceCallback;
import cn.dradaria.neoshare.service.callback.ServiceError;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The screens' request service: a visitor gets the keys that its requests need before a screen
 * loads, and the explore tab's recommended posts come page by page under the tag they were asked
 * for.
 */
@RunWith(RobolectricTestRunner.class)
public class CircleServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Object> results = new ArrayList<>();
    private Store store;

    @Before
    public void server() throws Exception {
        ApiServer.start();
        store = ApiServer.store();
        store.clear();
    }

    @Test
    public void aVisitorsScreenLoadsOnceTheVisitorHasItsKeys() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        CircleService.INSTANCE.addServiceListener(new ContestServiceListener() {
            @Override
            public void onSuccess() {
                results.add("ready");
            }

            @Override
            public void onError() {
                results.add("failed");
            }
        });

        assertEquals("ready", awaitResult());
        JsonObject keys = store.first("anonymous_key", "device_id", "device-1");
        assertEquals(keys.get("access_key").getAsString(), AccountPrefs.getAccessKey(app));
    }

    @Test
    public void recommendedPostsComePageByPageUnderTheirTag() throws Exception {
        for (int i = 1; i <= 12; i++) {
            JsonObject post = new JsonObject();
            post.addProperty("sort", i);
            post.addProperty("cursor", i);
            store.add("recommend_selected", post);
        }
        ServiceCallback callback = new ServiceCallback() {
            @Override
            public void onSuccess(String response, String tag) {
                RecommendList parser = new RecommendList();
                parser.onRawResponse(response);
                results.add(tag);
                results.add(parser.getParsedResult());
            }

            @Override
            public void onError(ServiceError error, String tag) {
                results.add(error);
            }
        };

        CircleService.INSTANCE.requestRecommendFeed(-1, "get_recommend_feed", callback);
        awaitResults(2);
        assertEquals("get_recommend_feed", results.get(0));
        List<?> first = (List<?>) results.get(1);
        assertEquals(10, first.size());

        results.clear();
        CircleService.INSTANCE.requestRecommendFeed(3, "get_recommend_feed_more", callback);
        awaitResults(2);
        assertEquals("get_recommend_feed_more", results.get(0));
        assertEquals(2, ((List<?>) results.get(1)).size());
        assertTrue(((List<?>) results.get(1)).get(0) instanceof RecommendItem);
    }

    @Test
    public void aRequestThatCannotReachTheServerEndsInTheCallersErrorWithItsTag() throws Exception {
        ApiServer.stop();
        try {
            CircleService.INSTANCE.requestRecommendFeed(-1, "get_recommend_feed", new ServiceCallback() {
                @Override
                public void onSuccess(String response, String tag) {
                    results.add(response);
                }

                @Override
                public void onError(ServiceError error, String tag) {
                    results.add(tag);
                }
            });
            assertEquals("get_recommend_feed", awaitResult());
        } finally {
            ApiServer.start();
        }
    }

    private Object awaitResult() throws InterruptedException {
        awaitResults(1);
        return results.get(0);
    }

    private void awaitResults(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (results.size() < count && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertEquals(count, results.size());
    }
}
