package cn.dradaria.neoshare.discovery.view;

import cn.dradaria.neoshare.TestSupport;
import static cn.dradaria.neoshare.TestSupport.await;
import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import cn.dradaria.apiserver.ApiServer;
import cn.dradaria.neoshare.R;

import com.google.gson.JsonObject;
import com.tencent.map.geolocation.TencentLocation;
import com.tencent.map.geolocation.TencentLocationListener;
import com.tencent.map.geolocation.TencentLocationManager;
import com.tencent.map.geolocation.TencentLocationRequest;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The nearby photos screen: it asks Tencent's location SDK for the device's place, then the API
 * server for the posts near it. The SDK's native locator can't load on this JVM (its
 * requestLocationUpdates answers 3), so the SDK's manager is shadowed here to take the request and
 * the test hands a place to the listener that the code gave it, as the SDK would. The shadow makes
 * a Robolectric sandbox of its own, with its own API server, so the test runs in a JVM of its own
 * (pom.xml, execution nearby-test).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NearbyActivityTest.ShadowLocationManager.class,
        instrumentedPackages = "com.tencent.map.geolocation")
public class NearbyActivityTest {

    @Implements(TencentLocationManager.class)
    public static class ShadowLocationManager {
        public static TencentLocationListener listener;
        private int coordinateType;

        @Implementation
        protected void setCoordinateType(int type) {
            coordinateType = type;
        }

        @Implementation
        protected int getCoordinateType() {
            return coordinateType;
        }

        @Implementation
        protected int requestLocationUpdates(TencentLocationRequest request, TencentLocationListener l) {
            listener = l;
            return 0;
        }

        @Implementation
        protected void removeUpdates(TencentLocationListener l) {
            listener = null;
        }
    }

    /** A place as the SDK reports it: its coordinates and address parts, anything else empty. */
    private static TencentLocation place(double latitude, double longitude, String city, String street) {
        Map<String, Object> values = new HashMap<>();
        values.put("getLatitude", latitude);
        values.put("getLongitude", longitude);
        values.put("getCity", city);
        values.put("getDistrict", "unknown");
        values.put("getStreet", street);
        return (TencentLocation) Proxy.newProxyInstance(TencentLocation.class.getClassLoader(),
                new Class<?>[] {TencentLocation.class}, (proxy, method, args) -> {
                    Class<?> type = method.getReturnType();
                    Object value = values.get(method.getName());
                    return value != null || !type.isPrimitive() ? value
                            : type == double.class ? (Object) 0.0 : type == float.class ? (Object) 0f
                            : type == long.class ? (Object) 0L : (Object) 0;
                });
    }

    private static JsonObject post(String id, double latitude, double longitude, long age) {
        JsonObject post = new JsonObject();
        post.addProperty("postId", id);
        post.addProperty("type", 1);
        post.addProperty("coverThumbnailUrl", "http://127.0.0.1/" + id + ".jpg");
        post.addProperty("latitude", latitude);
        post.addProperty("longitude", longitude);
        post.addProperty("time", System.currentTimeMillis() - age);
        JsonObject user = new JsonObject();
        user.addProperty("userid", "3");
        user.addProperty("nickname", "Lin");
        post.add("user", user);
        return post;
    }

    @Before
    public void locationOnAndPostsAround() throws Exception {
        ApiServer.start();
        ApiServer.store().clear();
        ApiServer.store().add("near_post", post("far", 31.2400, 121.5000, 3600000L));
        ApiServer.store().add("near_post", post("near", 31.2010, 121.5000, 7200000L));
        ApiServer.store().add("near_post", post("last-week", 31.2000, 121.5000, 5 * 86400000L));
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
    }

    @Test
    public void theScreenShowsTodaysPostsNearestFirstWithTheirDistance() throws Exception {
        final NearbyActivity screen = Robolectric.buildActivity(NearbyActivity.class).setup().get();
        await("the location request", () -> ShadowLocationManager.listener != null);
        TencentLocation here = place(31.2000, 121.5000, "Shanghai", "Century Avenue");
        // the helper drops the SDK's first report and uses the second
        ShadowLocationManager.listener.onLocationChanged(here, TencentLocation.ERROR_OK, "");
        ShadowLocationManager.listener.onLocationChanged(here, TencentLocation.ERROR_OK, "");

        final RecyclerView.Adapter feeds = TestSupport.innerAdapter(((RecyclerView) screen
                .findViewById(R.id.recommend_feed_list)).getAdapter());
        await("the posts near", () -> feeds.getItemCount() > 0);
        assertEquals("ShanghaiCenturyAvenue", ((TextView) screen.findViewById(R.id.near_location)).getText().toString());
        assertEquals(2, feeds.getItemCount());
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recommend_feed_list);
        assertEquals("200" + screen.getString(R.string.meters), distanceAt(list, feeds, 0));
        assertEquals("5" + screen.getString(R.string.kilo_meters), distanceAt(list, feeds, 1));
    }

    @Test
    public void aRecycledRowShowsNoCaptionForAPostWithoutOne() throws Exception {
        ApiServer.store().clear();
        JsonObject captioned = post("near", 31.2010, 121.5000, 3600000L);
        captioned.addProperty("content", "Harbour at dusk");
        ApiServer.store().add("near_post", captioned);
        ApiServer.store().add("near_post", post("far", 31.2400, 121.5000, 3600000L));
        final NearbyActivity screen = Robolectric.buildActivity(NearbyActivity.class).setup().get();
        await("the location request", () -> ShadowLocationManager.listener != null);
        TencentLocation here = place(31.2000, 121.5000, "Shanghai", "Century Avenue");
        ShadowLocationManager.listener.onLocationChanged(here, TencentLocation.ERROR_OK, "");
        ShadowLocationManager.listener.onLocationChanged(here, TencentLocation.ERROR_OK, "");
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recommend_feed_list);
        final RecyclerView.Adapter feeds = TestSupport.innerAdapter(list.getAdapter());
        await("the posts near", () -> feeds.getItemCount() == 2);

        // one row shows the captioned post, then is bound again to the post without a caption
        RecyclerView.ViewHolder row = feeds.createViewHolder(list, feeds.getItemViewType(0));
        feeds.bindViewHolder(row, 0);
        assertEquals("Harbour at dusk", ((TextView) row.itemView.findViewById(R.id.nearby_user_sign)).getText().toString());
        feeds.bindViewHolder(row, 1);
        assertEquals("", ((TextView) row.itemView.findViewById(R.id.nearby_user_sign)).getText().toString());
    }

    @Test
    public void aFailedLocationSaysSo() throws Exception {
        final NearbyActivity screen = Robolectric.buildActivity(NearbyActivity.class).setup().get();
        await("the location request", () -> ShadowLocationManager.listener != null);
        ShadowLocationManager.listener.onLocationChanged(null, TencentLocation.ERROR_NETWORK, "");
        ShadowLocationManager.listener.onLocationChanged(null, TencentLocation.ERROR_NETWORK, "");
        final TextView place = (TextView) screen.findViewById(R.id.near_location);
        await("the failure", () -> screen.getString(R.string.locate_error).equals(place.getText().toString()));
    }

    private static String distanceAt(RecyclerView list, RecyclerView.Adapter adapter, int position) {
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return ((TextView) holder.itemView.findViewById(R.id.nearby_user_distance)).getText().toString();
    }
}
