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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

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

    @Test
    public void thePageOverHttpsLoadsNoPlainContent() {
        Application app = RuntimeEnvironment.getApplication();
        H5WebActivity.start(app, "http://127.0.0.1/h5/annual", false);
        H5WebActivity page = Robolectric.buildActivity(H5WebActivity.class, shadowOf(app).getNextStartedActivity())
                .setup().get();
        H5WebView web = (H5WebView) ((FrameLayout) page.findViewById(R.id.webview)).getChildAt(0);
        assertEquals(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theAnnualCardThatThePageAsksForIsSavedAsAPicture() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        java.io.File cover = cn.dradaria.neoshare.TestSupport.jpeg(new java.io.File(app.getCacheDir(), "cover.jpg"));
        // the signed-in user, with the avatar (a file of the phone's)
        User me = new User();
        me.setUserId("7");
        me.setAvatar(cover.getPath());
        signIn(app, "t-7", me);
        H5WebActivity.start(app, "http://127.0.0.1/h5/annual", false);
        H5WebActivity page = Robolectric.buildActivity(H5WebActivity.class, shadowOf(app).getNextStartedActivity())
                .setup().get();
        H5WebView web = (H5WebView) ((FrameLayout) page.findViewById(R.id.webview)).getChildAt(0);

        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "native://native/savecard?feedtime=1700000000"
                + "&coverurl=" + Uri.encode(cover.getPath()) + "&yearsentence=" + Uri.encode("Light stays")
                + "&yearsentenceediter=Mia&sizescale=150&levelname=Gold&homelink=" + Uri.encode("http://127.0.0.1/u/7"));
        // the card (its content as drawn) is written as a PNG of its own; the cover, a file of the phone's, stays
        java.io.File saved = new java.io.File(cn.dradaria.neoshare.utils.CommonUtils.getTempPathFor("AnnualActive", cover.getPath()));
        cn.dradaria.neoshare.TestSupport.await("the card saved", () -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(sent -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(sent.getAction())
                        && Uri.fromFile(saved).equals(sent.getData())));
        android.graphics.Bitmap card = android.graphics.BitmapFactory.decodeFile(saved.getPath());
        assertEquals(page.findViewById(R.id.ll_annual_active_image_card_content).getWidth(), card.getWidth());
        assertEquals(32, android.graphics.BitmapFactory.decodeFile(cover.getPath()).getWidth());
        // its photographer line shows the user's avatar and reads the level
        assertEquals("Gold", ((android.widget.TextView)
                page.findViewById(R.id.tv_annual_active_image_card_photographer)).getText().toString());
        android.widget.ImageView avatar = (android.widget.ImageView) page.findViewById(R.id.iv_annual_active_image_card_profile);
        cn.dradaria.neoshare.TestSupport.await("the avatar", () -> avatar.getDrawable() != null
                && shadowOf(avatar.getDrawable()).getCreatedFromResId() != R.drawable.icon_default_avator);
    }
}
