package cn.dradaria.neoshare.web;

import static cn.dradaria.neoshare.TestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.album.view.AlbumDetailActivity;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.share.ImageSelectionActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The H5 page: opened with the user's token over https, its native:// links open the app's screens. */
@RunWith(RobolectricTestRunner.class)
public class H5WebActivityTest {

    /** XApplication's start makes the upgrade manager, a process-wide singleton: later tests make their own. */
    @After
    public void forgetTheUpgradeManager() throws Exception {
        java.lang.reflect.Field instance =
                cn.dradaria.upgrade.api.NubiaUpgradeManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void thePageOpensWithTheTokenOverHttpsAndItsNativeLinksOpenScreens() {
        Application app = RuntimeEnvironment.getApplication();
        User me = new User();
        me.setUserId("7");
        signIn(app, "t-7", me);

        H5WebActivity.start(app, "http://127.0.0.1/h5/annual", false);
        Intent open = shadowOf(app).getNextStartedActivity();
        H5WebActivity page = Robolectric.buildActivity(H5WebActivity.class, open).setup().get();
        H5WebView web = (H5WebView) ((FrameLayout) page.findViewById(R.id.webview)).getChildAt(0);

        Uri loaded = Uri.parse(shadowOf(web).getLastLoadedUrl());
        assertEquals("https", loaded.getScheme());
        assertEquals("/h5/annual", loaded.getPath());
        assertEquals("t-7", loaded.getQueryParameter("tokenid"));

        WebViewClient client = shadowOf(web).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(web, "native://native/album/3"));
        Intent album = shadowOf(page).getNextStartedActivity();
        assertEquals(AlbumDetailActivity.class.getName(), album.getComponent().getClassName());
        assertEquals(3, album.getIntExtra("neo_album_id", -1));

        client.shouldOverrideUrlLoading(web, "native://native/sendFeed");
        assertEquals(ImageSelectionActivity.class.getName(),
                shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }
}
