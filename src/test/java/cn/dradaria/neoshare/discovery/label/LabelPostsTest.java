package cn.dradaria.neoshare.discovery.label;

import static cn.dradaria.neoshare.TestSupport.await;
import static cn.dradaria.neoshare.TestSupport.row;
import static cn.dradaria.neoshare.TestSupport.signIn;
import static cn.dradaria.neoshare.TestSupport.startedTo;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import cn.dradaria.apiserver.ApiServer;
import cn.dradaria.apiserver.Store;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.discovery.adapter.VerticalWaterFeedsAdapter;
import cn.dradaria.neoshare.discovery.model.NeoLabel;
import cn.dradaria.neoshare.feed.model.Attachment;
import cn.dradaria.neoshare.feed.model.Photo;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.share.ImageSelectionActivity;
import cn.dradaria.neoshare.share.ShareFeedNewActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** A label's two pages: its posts, the most liked first, and the newest first; a photo posted from the page. */
@RunWith(RobolectricTestRunner.class)
public class LabelPostsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Store store;

    private void post(String id, long time, String tags) {
        JsonObject post = row("id", id, "user_id", "20", "tags", tags);
        post.addProperty("create_time", time);
        JsonArray photos = new JsonArray();
        photos.add("http://127.0.0.1:9/" + id + ".jpg");
        post.add("photos", photos);
        store.add("post", post);
    }

    /** Label 9 (snowfall) names posts 1 (oldest), 2 (liked twice) and 3 (newest); post 4 is another label's. */
    @Before
    public void labelWithPosts() throws Exception {
        ApiServer.start();
        store = ApiServer.store();
        store.clear();
        store.add("session", row("token_id", "t-10", "user_id", "10"));
        store.add("user", row("user_id", "20", "nickname", "Bob"));
        User me = new User();
        me.setUserId("10");
        signIn(RuntimeEnvironment.getApplication(), "t-10", me);
        JsonObject label = row("name", "snowfall", "type", "normal");
        label.addProperty("id", 9);
        store.add("tag", label);
        String snowfall = "[{\"id\":9,\"name\":\"snowfall\"}]";
        post("1", 1000, snowfall);
        post("2", 2000, snowfall);
        post("3", 3000, snowfall);
        post("4", 4000, "[{\"id\":8,\"name\":\"rain\"}]");
        store.add("favorite", row("user_id", "10", "photo_id", "2"));
        store.add("favorite", row("user_id", "30", "photo_id", "2"));
    }

    @After
    public void forgetTheTracker() throws Exception {
        cn.dradaria.neoshare.discovery.TrackerState.forget();
    }

    private static VerticalWaterFeedsAdapter list(LabelDetailActivity detail, Class<? extends Fragment> page) {
        for (Fragment fragment : detail.getSupportFragmentManager().getFragments()) {
            if (page.isInstance(fragment)) {
                return (VerticalWaterFeedsAdapter) ((RecyclerView) fragment.getView()
                        .findViewById(R.id.pull_to_refresh_list)).getAdapter();
            }
        }
        throw new AssertionError("no page " + page.getSimpleName());
    }

    /** Label 9 "snowfall", as a list hands it to the label's page. */
    private static NeoLabel snowfall() {
        NeoLabel listed = new NeoLabel();
        listed.setId(9);
        listed.setName("snowfall");
        listed.setType("normal");
        return listed;
    }

    @Test
    public void theHotPageListsTheMostLikedFirstAndTheNewPageTheNewest() throws Exception {
        NeoLabel listed = snowfall();
        LabelDetailActivity detail = Robolectric.buildActivity(LabelDetailActivity.class,
                new Intent().putExtra("data", listed)).setup().get();
        await("the label's pages", () -> detail.getSupportFragmentManager().getFragments().size() >= 2);
        final VerticalWaterFeedsAdapter hot = list(detail, LabelHotsFragment.class);
        final VerticalWaterFeedsAdapter newest = list(detail, LabelNewListFragment.class);
        await("the hot posts", () -> hot.getDataListSize() == 3);
        await("the newest posts", () -> newest.getDataListSize() == 3);
        assertEquals(2, hot.getItems().get(0).getId());
        assertEquals(3, newest.getItems().get(0).getId());
        assertEquals(1, newest.getItems().get(2).getId());
    }

    /** The picker gets the answer of the page that it started for this request code. */
    private static void answer(Activity picker, int requestCode, Intent data) {
        ReflectionHelpers.callInstanceMethod(Activity.class, picker, "onActivityResult", ClassParameter.from(int.class, requestCode),
                ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, data));
    }

    @Test
    public void aPhotoPostedFromTheLabelPageIsAmongItsNewestPosts() throws Exception {
        NeoLabel listed = snowfall();
        cn.dradaria.neoshare.SecurePrefs.putBoolean(RuntimeEnvironment.getApplication(), "GUIDE_FIRST_LABEL_DETAIL", false);
        LabelDetailActivity detail = Robolectric.buildActivity(LabelDetailActivity.class,
                new Intent().putExtra("data", listed)).setup().get();
        await("the label's pages", () -> detail.getSupportFragmentManager().getFragments().size() >= 2);
        detail.findViewById(R.id.join_activity_bottom).performClick();

        // the picker hands the chosen photo to the editor, whose answer opens the composer
        ImageSelectionActivity picker = Robolectric.buildActivity(ImageSelectionActivity.class,
                startedTo(detail, ImageSelectionActivity.class)).setup().get();
        File jpeg = folder.newFile("snow.jpg");
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Photo photo = new Photo();
        photo.setUrl(jpeg.getAbsolutePath());
        photo.setType(1);
        ArrayList<Attachment> chosen = new ArrayList<>();
        chosen.add(photo);
        answer(picker, 7, new Intent().putParcelableArrayListExtra("list", chosen)
                .putExtra("selected_type", 1).putExtra("next_click", true));
        String[] paths = shadowOf(picker).getNextStartedActivityForResult().intent.getStringArrayExtra("edit_photo_paths");
        answer(picker, 34, new Intent().putExtra("edited_photo_paths", paths));
        ShareFeedNewActivity composer = Robolectric.buildActivity(ShareFeedNewActivity.class,
                startedTo(picker, ShareFeedNewActivity.class)).setup().get();
        ((EditText) composer.findViewById(R.id.image_title_content)).setText("First snow");
        composer.findViewById(R.id.sharefeed_next_step).performClick();
        await("the post", () -> store.first("post", "user_id", "10") != null);

        // the label page, opened again, has it first among its newest posts
        LabelDetailActivity again = Robolectric.buildActivity(LabelDetailActivity.class,
                new Intent().putExtra("data", listed)).setup().get();
        await("the label's pages", () -> again.getSupportFragmentManager().getFragments().size() >= 2);
        VerticalWaterFeedsAdapter newest = list(again, LabelNewListFragment.class);
        await("the newest posts", () -> newest.getDataListSize() == 4);
        assertEquals(store.first("post", "user_id", "10").get("id").getAsLong(), newest.getItems().get(0).getId());
    }
}
