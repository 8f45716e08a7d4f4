package cn.dradaria.neoshare.share;

import static cn.dradaria.neoshare.TestSupport.startedTo;
import static cn.dradaria.neoshare.TestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import cn.dradaria.apiserver.ApiServer;
import cn.dradaria.apiserver.Store;
import cn.dradaria.neoshare.FragmentTabsActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.TestSupport;
import cn.dradaria.neoshare.feed.model.Attachment;
import cn.dradaria.neoshare.feed.model.Photo;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.feed.view.FeedDetailActivity;
import cn.dradaria.neoshare.feed.view.FeedDetailActivityTest;
import cn.dradaria.neoshare.message.model.notification.FeedNotification;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Publishing from the tab bar: the publish button opens the picker, the chosen photo goes through
 * the editor's answer to the composer, and the post is sent to the API server (authentication,
 * upload, post, confirm) while the app goes back to the home tab. A video goes from the trim step
 * to the composer and is sent as a video post with its cover picture.
 */
@RunWith(RobolectricTestRunner.class)
public class PublishTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Store store;

    @Before
    public void signedIn() throws Exception {
        ApiServer.start();
        store = ApiServer.store();
        store.clear();
        JsonObject session = new JsonObject();
        session.addProperty("token_id", "t-6");
        session.addProperty("user_id", "6");
        store.add("session", session);
        Context context = RuntimeEnvironment.getApplication();
        User me = new User();
        me.setUserId("6");
        me.setNickname("six");
        signIn(context, "t-6", me);
    }

    /** XApplication's start makes the upgrade manager, a process-wide singleton: later tests make their own. */
    @After
    public void forgetTheUpgradeManager() throws Exception {
        java.lang.reflect.Field instance =
                cn.dradaria.upgrade.api.NubiaUpgradeManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void aNewPostGoesFromThePublishButtonToTheServerAndBackToTheHomeTab() throws Exception {
        File jpeg = folder.newFile("sea.jpg");
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }

        FragmentTabsActivity tabs = Robolectric.buildActivity(FragmentTabsActivity.class).setup().get();
        tabs.findViewById(R.id.tab_publish).performClick();
        Intent pick = startedTo(tabs, ImageSelectionActivity.class);
        ImageSelectionActivity picker = Robolectric.buildActivity(ImageSelectionActivity.class, pick).setup().get();

        // the multi-selection page hands back the chosen photo and asks to go on
        Photo photo = new Photo();
        photo.setUrl(jpeg.getAbsolutePath());
        photo.setType(1);
        ArrayList<Attachment> chosen = new ArrayList<>();
        chosen.add(photo);
        picker.onActivityResult(7, Activity.RESULT_OK, new Intent()
                .putParcelableArrayListExtra("list", chosen)
                .putExtra("selected_type", 1)
                .putExtra("next_click", true));
        Intent edit = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals("action_neoshare_tusdk_photoeditor", edit.getAction());
        String[] paths = edit.getStringArrayExtra("edit_photo_paths");
        // the editor answers with the edited paths
        picker.onActivityResult(34, Activity.RESULT_OK, new Intent().putExtra("edited_photo_paths", paths));
        Intent compose = startedTo(picker, ShareFeedNewActivity.class);
        assertEquals(ShareFeedNewActivity.class.getName(), compose.getComponent().getClassName());

        // the sale grant: the caller signed the agreement, one of its two earlier posts is not authorized
        JsonObject signed = new JsonObject();
        signed.addProperty("user_id", "6");
        signed.addProperty("is_auth", 1);
        store.add("user", signed);
        for (int id = 1; id <= 2; id++) {
            JsonObject earlier = new JsonObject();
            earlier.addProperty("id", id);
            earlier.addProperty("user_id", "6");
            if (id == 1) {
                earlier.addProperty("authorized", true);
            }
            store.add("post", earlier);
        }
        ShareFeedNewActivity composer = Robolectric.buildActivity(ShareFeedNewActivity.class, compose).setup().get();
        android.widget.TextView grantAll = composer.findViewById(R.id.tv_grant_all);
        String oneUnauthorized = composer.getString(R.string.feed_send_grant_all_to_sale, 1);
        for (int i = 0; i < 300 && !oneUnauthorized.contentEquals(grantAll.getText()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertEquals(oneUnauthorized, grantAll.getText().toString());
        store.remove("post", "user_id", "6");
        ((android.widget.EditText) composer.findViewById(R.id.image_title_content)).setText("Blue sea");
        composer.findViewById(R.id.sharefeed_next_step).performClick();

        Intent home = null;
        JsonObject post = null;
        long end = System.currentTimeMillis() + 30000;
        while (post == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            if (home == null) {
                home = startedTo(composer, FragmentTabsActivity.class);
            }
            post = store.first("post", "user_id", "6");
            Thread.sleep(20);
        }
        assertNotNull("the composer goes back to the tabs", home);
        assertEquals(FragmentTabsActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(0, home.getIntExtra("tab", -1));
        assertTrue(composer.isFinishing());

        assertNotNull("the post reaches the server", post);
        assertEquals("Blue sea", post.get("title").getAsString());
        assertEquals(1, post.getAsJsonArray("photos").size());
        List<JsonObject> uploads = store.where("upload", "complete", "true");
        assertEquals(1, uploads.size());
        assertEquals(jpeg.length(), uploads.get(0).get("size").getAsLong());
        // the sent post is kept as the user's own feed, under the server's id
        String sent = post.get("id").getAsString();
        TestSupport.await("the sent post kept", () -> cn.dradaria.neoshare.service.db.FeedDao.findFeed(
                RuntimeEnvironment.getApplication(), sent) != null);
        assertEquals("Blue sea", cn.dradaria.neoshare.service.db.FeedDao.findFeed(
                RuntimeEnvironment.getApplication(), sent).getTitle());
        // opened from its cache (as a push notice opens it), before a pull, it forwards its caption
        FeedNotification notice = new FeedNotification();
        notice.parseExtra("{\"uri\":\"content://cn.dradaria.neoshare/feeds/" + sent + "\"}");
        FeedDetailActivity detail = Robolectric.buildActivity(FeedDetailActivity.class, notice.makeClickJumpIntent()).setup().get();
        TestSupport.await("the post's photo", () -> detail.findViewById(R.id.picture_item_img) != null);
        assertEquals("Blue sea", FeedDetailActivityTest.forwarded(detail).title);
    }

    @Test
    public void aContributionForTheExpertsReviewIsPostedWithItsMark() throws Exception {
        File jpeg = folder.newFile("hill.jpg");
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ArrayList<String> paths = new ArrayList<>();
        paths.add(jpeg.getAbsolutePath());
        // the experts' review hands its picks to the composer so (ExpertReviewActivity.onActivityResult)
        Intent contribute = new Intent(RuntimeEnvironment.getApplication(), ShareFeedNewActivity.class)
                .setAction("cn.dradaria.neoshare.contribute_riview").putExtra("FROM_THIRDPARTY", true)
                .putStringArrayListExtra("paths", paths);
        ShareFeedNewActivity composer = Robolectric.buildActivity(ShareFeedNewActivity.class, contribute).setup().get();
        assertEquals(composer.getString(R.string.expert_review_contribute),
                ((android.widget.TextView) composer.findViewById(R.id.sharefeed_title)).getText().toString());
        ((android.widget.EditText) composer.findViewById(R.id.image_title_content)).setText("Hill");
        composer.findViewById(R.id.sharefeed_next_step).performClick();

        JsonObject post = null;
        for (long end = System.currentTimeMillis() + 30000; post == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            post = store.first("post", "user_id", "6");
            Thread.sleep(20);
        }
        assertEquals("1", post.get("contribute").getAsString());
    }

    @Test
    public void aVideoGoesFromTheTrimStepToTheServerAsAVideoPostWithItsCover() throws Exception {
        File mp4 = folder.newFile("walk.mp4");
        try (FileOutputStream out = new FileOutputStream(mp4)) {
            out.write(new byte[8192]);
        }
        org.robolectric.shadows.util.DataSource source = org.robolectric.shadows.util.DataSource.toDataSource(mp4.getAbsolutePath());
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(source,
                android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, "9000");
        Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.GREEN);
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addFrame(source, 0, frame);

        // as the picker hands a chosen video on (ImageSelectionActivity, "Url")
        Intent trimIntent = new Intent(RuntimeEnvironment.getApplication(), cn.dradaria.neoshare.video.TrimVideoActivity.class)
                .putExtra("Url", mp4.getAbsolutePath());
        cn.dradaria.neoshare.video.TrimVideoActivity trim =
                Robolectric.buildActivity(cn.dradaria.neoshare.video.TrimVideoActivity.class, trimIntent).setup().get();
        // the trim step reads the video's length and first frame (the cover) in the background
        Intent compose = null;
        for (int i = 0; i < 300 && compose == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            Thread.sleep(10);
            trim.findViewById(R.id.trimvideo_next_layout).performClick();
            compose = startedTo(trim, ShareFeedNewActivity.class);
        }
        assertNotNull("the trim step goes on to the composer", compose);

        ShareFeedNewActivity composer = Robolectric.buildActivity(ShareFeedNewActivity.class, compose).setup().get();
        ((android.widget.EditText) composer.findViewById(R.id.image_title_content)).setText("Walk");
        composer.findViewById(R.id.sharefeed_next_step).performClick();

        JsonObject post = null;
        long end = System.currentTimeMillis() + 30000;
        while (post == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            post = store.first("post", "user_id", "6");
            Thread.sleep(20);
        }
        assertNotNull("the post reaches the server", post);
        assertEquals(2, post.get("type").getAsInt());
        assertEquals("Walk", post.get("title").getAsString());
        assertTrue(post.getAsJsonArray("photos").get(0).getAsString().endsWith(".mp4"));
        // the cover picture and the video, each whole
        List<JsonObject> uploads = store.where("upload", "complete", "true");
        assertEquals(2, uploads.size());
        assertTrue(uploads.get(0).get("file_name").getAsString().endsWith(".jpg"));
        assertTrue(uploads.get(1).get("file_name").getAsString().endsWith(".mp4"));
    }
}
