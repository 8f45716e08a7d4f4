package cn.dradaria.neoshare.profile;

import static cn.dradaria.neoshare.TestSupport.await;
import static cn.dradaria.neoshare.TestSupport.row;
import static cn.dradaria.neoshare.TestSupport.signIn;
import static cn.dradaria.neoshare.TestSupport.startedTo;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.dradaria.apiserver.ApiServer;
import cn.dradaria.apiserver.Store;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.feed.view.FeedDetailActivity;
import cn.dradaria.neoshare.profile.view.FavorAndStoreActivity;
import cn.dradaria.neoshare.profile.view.MyQrCodeActivity;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.google.gson.JsonObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Profile screens that no built screen opens, started as screens with the extras they read, for a
 * signed-in user, on what the API server stand-in keeps.
 */
@RunWith(RobolectricTestRunner.class)
public class StartedScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Store store;

    /** Ann (10) is signed in. */
    @Before
    public void signedIn() throws Exception {
        ApiServer.start();
        store = ApiServer.store();
        store.clear();
        store.add("session", row("token_id", "t-10", "user_id", "10"));
        store.add("user", row("user_id", "10", "nickname", "Ann", "signature", "hello"));
        store.add("user", row("user_id", "20", "nickname", "Bob"));
        User me = new User();
        me.setUserId("10");
        signIn(app, "t-10", me);
    }

    @Test
    public void myQrCodeHoldsTheSignedInUsersHomeLink() throws Exception {
        final MyQrCodeActivity qr = Robolectric.buildActivity(MyQrCodeActivity.class).setup().get();
        await("the user", () -> "Ann".equals(((TextView) qr.findViewById(R.id.tv_nickname)).getText().toString()));
        final ImageView code = (ImageView) qr.findViewById(R.id.iv_qrcode);
        await("the code", () -> code.getDrawable() instanceof BitmapDrawable);
        Bitmap image = ((BitmapDrawable) code.getDrawable()).getBitmap();
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        assertEquals("openshare://cn.dradaria.neoshare/profile?userId=10", new QRCodeReader().decode(new BinaryBitmap(
                new HybridBinarizer(new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels)))).getText());
    }

    @Test
    public void theMapShowsThePhotosPlace() throws Exception {
        PhotoDetailMapActivity map = Robolectric.buildActivity(PhotoDetailMapActivity.class,
                new Intent(app, PhotoDetailMapActivity.class).putExtra("lati", 39.9).putExtra("long", 116.4)).setup().get();
        // the marker that the screen put on its map (the map draws nothing without GL)
        java.lang.reflect.Field marker = PhotoDetailMapActivity.class.getDeclaredField("marker");
        marker.setAccessible(true);
        LatLng place = ((Marker) marker.get(map)).getPosition();
        assertEquals(39.9, place.latitude, 1e-6);
        assertEquals(116.4, place.longitude, 1e-6);
    }

    @Test
    public void theFavouritesListTheUsersLikedPosts() throws Exception {
        JsonObject liked = store.add("post", row("user_id", "20", "create_time", "1000"));
        store.add("post", row("user_id", "20", "create_time", "2000"));
        store.add("favorite", row("user_id", "10", "photo_id", liked.get("id").getAsString()));
        FavorAndStoreActivity favourites = Robolectric.buildActivity(FavorAndStoreActivity.class,
                new Intent(app, FavorAndStoreActivity.class).putExtra("userId", "10").putExtra("type", 9)).setup().get();
        final ListView rows = (ListView) favourites.findViewById(R.id.frag_listview);
        await("the liked posts", () -> rows.getAdapter().getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount() == 1);
        ViewGroup row = (ViewGroup) rows.getAdapter().getView(rows.getHeaderViewsCount(), null, rows);
        assertEquals(1, row.getChildCount());
        row.getChildAt(0).performClick();
        assertEquals(liked.get("id").getAsString(), startedTo(favourites, FeedDetailActivity.class).getStringExtra("feed_id"));
    }
}
