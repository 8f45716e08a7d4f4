package cn.dradaria.neoshare.share;

import static cn.dradaria.neoshare.TestSupport.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import cn.dradaria.apiserver.ApiServer;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.TestSupport;
import cn.dradaria.neoshare.discovery.view.NearbyActivityTest.ShadowLocationManager;
import cn.dradaria.neoshare.feed.model.Location;
import cn.dradaria.neoshare.feed.model.Photo;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.share.model.FeedSenderInfo;

import com.sun.net.httpserver.HttpServer;
import com.tencent.map.geolocation.TencentLocation;
import com.tencent.map.geolocation.TencentPoi;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * A new post's place: the composer opens the location screen, which asks Tencent's location SDK
 * for the device's place and offers the places around it. The SDK's native locator can't load on
 * this JVM, so its manager is shadowed to take the request and the test hands a place to the
 * listener that the code gave it, as the SDK would. It shares NearbyActivityTest's shadow, and so its
 * Robolectric sandbox, API server and surefire execution (pom.xml, execution nearby-test).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLocationManager.class,
        instrumentedPackages = "com.tencent.map.geolocation")
public class LocationConfirmTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** An SDK object (a place or a point of interest) answering the given getters, others empty. */
    private static <T> T sdkObject(Class<T> type, Object... getters) {
        Map<String, Object> values = new HashMap<>();
        for (int i = 0; i < getters.length; i += 2) {
            values.put((String) getters[i], getters[i + 1]);
        }
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> {
                    Class<?> returned = method.getReturnType();
                    Object value = values.get(method.getName());
                    return value != null || !returned.isPrimitive() ? value
                            : returned == double.class ? (Object) 0.0 : returned == float.class ? (Object) 0f
                            : returned == long.class ? (Object) 0L : (Object) 0;
                }));
    }

    private ShareFeedNewActivity composer;
    private String feedId;

    @Before
    public void aSignedInUserComposingWithLocationOn() throws Exception {
        ApiServer.start();
        ApiServer.store().clear();
        ApiServer.store().add("session", row("token_id", "t-10", "user_id", "10"));
        User me = new User();
        me.setUserId("10");
        TestSupport.signIn(RuntimeEnvironment.getApplication(), "t-10", me);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);

        FeedSenderInfo info = ShareManager.getInstance().createSenderInfo();
        feedId = info.getFeedId();
        Photo photo = new Photo();
        photo.setUrl(folder.newFile("a.jpg").getAbsolutePath());
        List<Photo> photos = new ArrayList<>();
        photos.add(photo);
        ShareManager.getInstance().attachPhotos(1, feedId, photos);
        composer = Robolectric.buildActivity(ShareFeedNewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ShareFeedNewActivity.class).putExtra("feed_id", feedId))
                .setup().get();
    }

    /** XApplication's start makes the upgrade manager, a process-wide singleton: later tests make their own. */
    @After
    public void forgetTheUpgradeManager() throws Exception {
        java.lang.reflect.Field instance =
                cn.dradaria.upgrade.api.NubiaUpgradeManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** The location screen as the composer opens it, given a fix with two places around it. */
    private LocationConfirmActivity placesAroundAFix(ShadowActivity.IntentForResult started) throws Exception {
        LocationConfirmActivity places = Robolectric.buildActivity(LocationConfirmActivity.class, started.intent)
                .setup().get();
        TestSupport.await("the location request", () -> ShadowLocationManager.listener != null);
        List<TencentPoi> around = Arrays.asList(
                sdkObject(TencentPoi.class, "getName", "Century Park", "getAddress", "Jinxiu Road 1001"),
                sdkObject(TencentPoi.class, "getName", "Science Museum", "getAddress", "Century Avenue 2000",
                        "getLatitude", 31.21, "getLongitude", 121.51));
        TencentLocation here = sdkObject(TencentLocation.class, "getLatitude", 31.2, "getLongitude", 121.5,
                "getCity", "Shanghai", "getDistrict", "Pudong", "getPoiList", around);
        // the helper drops the SDK's first report and uses the second
        ShadowLocationManager.listener.onLocationChanged(here, TencentLocation.ERROR_OK, "");
        ShadowLocationManager.listener.onLocationChanged(here, TencentLocation.ERROR_OK, "");
        return places;
    }

    @Test
    public void aPlaceNearTheFixIsThePostsLocation() throws Exception {
        composer.findViewById(R.id.location).performClick();
        ShadowActivity.IntentForResult started = shadowOf(composer).getNextStartedActivityForResult();
        LocationConfirmActivity places = placesAroundAFix(started);

        // the "don't show" row, the fix itself, then the places around it
        RecyclerView list = (RecyclerView) places.findViewById(R.id.neo_recycler_view);
        RecyclerView.Adapter rows = list.getAdapter();
        assertEquals(4, rows.getItemCount());
        RecyclerView.ViewHolder current = bind(list, rows, 1);
        assertEquals("ShanghaiPudong", ((TextView) current.itemView.findViewById(R.id.title)).getText().toString());
        bind(list, rows, 3).itemView.performClick();

        assertTrue(places.isFinishing());
        shadowOf(composer).receiveResult(started.intent, shadowOf(places).getResultCode(),
                shadowOf(places).getResultIntent());
        assertEquals("Science Museum", ((TextView) composer.findViewById(R.id.location)).getText().toString());
        Location location = ShareManager.getInstance().getSenderInfo(feedId).getLocation();
        assertEquals("Science Museum", location.getAddress());
        assertEquals("31.21", location.getLatitude());
        assertEquals("121.51", location.getLongitude());
    }

    @Test
    public void aSearchListsThePlacesThatThePlaceServiceFindsAroundTheFix() throws Exception {
        composer.findViewById(R.id.location).performClick();
        LocationConfirmActivity places = placesAroundAFix(shadowOf(composer).getNextStartedActivityForResult());
        List<String> asked = new CopyOnWriteArrayList<>();
        HttpServer service = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        service.createContext("/place/v1/search", exchange -> {
            asked.add(exchange.getRequestURI().getRawQuery());
            byte[] found = ("{\"status\":0,\"count\":1,\"data\":[{\"id\":\"9\",\"title\":\"Science Museum\","
                    + "\"address\":\"Century Avenue 2000\",\"location\":{\"lat\":31.21,\"lng\":121.51}}]}").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, found.length);
            exchange.getResponseBody().write(found);
            exchange.close();
        });
        service.start();
        System.setProperty("lbssearch.base", "http://127.0.0.1:" + service.getAddress().getPort() + "/");
        try {
            places.onSearchSubmit(" museum ");
            RecyclerView list = (RecyclerView) places.findViewById(R.id.neo_recycler_view);
            RecyclerView.Adapter rows = list.getAdapter();
            // the "don't show" row, the fix, then what was found
            TestSupport.await("the places found", () -> rows.getItemCount() == 3);
            assertEquals("keyword=museum&boundary=nearby(31.2,121.5,1000)&page_index=1&page_size=20", asked.get(0));
            RecyclerView.ViewHolder found = bind(list, rows, 2);
            assertEquals("Science Museum", ((TextView) found.itemView.findViewById(R.id.title)).getText().toString());
        } finally {
            System.clearProperty("lbssearch.base");
            service.stop(0);
        }
    }

    @Test
    public void withoutAFixTheScreenSaysSoAndCloses() throws Exception {
        composer.findViewById(R.id.location).performClick();
        LocationConfirmActivity places = Robolectric.buildActivity(LocationConfirmActivity.class,
                shadowOf(composer).getNextStartedActivityForResult().intent).setup().get();
        TestSupport.await("the location request", () -> ShadowLocationManager.listener != null);
        ShadowLocationManager.listener.onLocationChanged(null, TencentLocation.ERROR_NETWORK, "");
        ShadowLocationManager.listener.onLocationChanged(null, TencentLocation.ERROR_NETWORK, "");

        assertTrue(places.isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(places.getString(R.string.locate_error), ((TextView) ShadowToast.getLatestToast().getView()
                .findViewById(R.id.message)).getText().toString());
    }

    private static RecyclerView.ViewHolder bind(RecyclerView list, RecyclerView.Adapter rows, int position) {
        RecyclerView.ViewHolder holder = rows.createViewHolder(list, rows.getItemViewType(position));
        rows.bindViewHolder(holder, position);
        return holder;
    }
}
