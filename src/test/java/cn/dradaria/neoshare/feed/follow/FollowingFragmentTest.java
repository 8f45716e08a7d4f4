package cn.dradaria.neoshare.feed.follow;

import static cn.dradaria.neoshare.TestSupport.await;
import static cn.dradaria.neoshare.TestSupport.jpeg;
import static cn.dradaria.neoshare.TestSupport.pull;
import static cn.dradaria.neoshare.TestSupport.signIn;
import static cn.dradaria.neoshare.TestSupport.row;
import static cn.dradaria.neoshare.TestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradaria.apiserver.ApiServer;
import cn.dradaria.apiserver.Store;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.Settings;
import cn.dradaria.neoshare.feed.FirstPageFragment;
import cn.dradaria.neoshare.feed.model.Attachment;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.feed.model.Photo;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.homepage.widget.DraftItemView;
import cn.dradaria.neoshare.service.db.FeedDao;
import cn.dradaria.neoshare.share.ImageSelectionActivity;
import cn.dradaria.neoshare.share.ShareFeedNewActivity;
import cn.dradaria.neoshare.share.model.FeedSenderInfo;
import cn.dradaria.neoshare.utils.DateUtils2;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import cn.dradaria.neoshare.service.db.DraftStore;

/**
 * The home tab's first page for a signed-in user: its following page lists the posts of the
 * users that the user follows and the user's own (one just published through the composer), as the
 * API server holds them, below the user's own drafts.
 */
@RunWith(RobolectricTestRunner.class)
public class FollowingFragmentTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();


    private final Context context = RuntimeEnvironment.getApplication();
    private Store store;

    @Before
    public void signedInUserFollowingAnother() throws Exception {
        ApiServer.start();
        store = ApiServer.store();
        store.clear();
        store.add("session", row("token_id", "t-10", "user_id", "10"));
        store.add("follow", row("user_id", "10", "follow_user_id", "20"));
        User me = new User();
        me.setUserId("10");
        signIn(context, "t-10", me);
    }

    /** The page's list, measured and laid out as on a screen 1080 wide. */
    private static RecyclerView laidOutList(Fragment page) {
        RecyclerView list = (RecyclerView) page.getView().findViewById(R.id.recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        return list;
    }

    /** The share sheet that the first card's more button opens. */
    private static Fragment moreSheet(Fragment page, RecyclerView list) {
        list.findViewById(R.id.tv_action_more).performClick();
        ShadowLooper.idleMainLooper();
        return page.getFragmentManager().findFragmentByTag("FeedShareDialog");
    }

    @Test
    public void theFollowingPageListsTheFollowedUsersPostsWithTheirLikesCommentsAndCaption() throws Exception {
        store.add("post", row("id", "p-1", "user_id", "20", "create_time", "1500000000", "title", "Green harbour"));
        store.add("post", post("p-2", "30", "1500000100", "not followed"));
        store.add("favorite", row("user_id", "10", "photo_id", "p-1"));
        store.add("favorite", row("user_id", "31", "photo_id", "p-1"));
        store.add("comment", row("photo_id", "p-1", "user_id", "31", "content", "nice", "create_time", "1500000100"));

        Fragment page = firstPageChild();
        assertTrue(page instanceof FollowingFragment);
        awaitFeeds((FollowingFragment) page, 1);
        RecyclerView list = laidOutList(page);

        Feed shown = ((FollowingFragment) page).adapter.getFeed(0);
        assertEquals("p-1", shown.getFeedId());
        assertEquals("Green harbour", shown.getContent());
        View card = list.getChildAt(1);
        assertEquals("Green harbour", ((TextView) card.findViewById(R.id.description_tv)).getText().toString());
        assertEquals("\u2665 2", ((TextView) card.findViewById(R.id.fav_view)).getText().toString());
        assertEquals(context.getString(R.string.all_comments, 1),
                ((TextView) card.findViewById(R.id.tv_count_comment)).getText().toString());
    }

    @Test
    public void aLikeTappedOnAHomeCardShowsOnTheCardAndTheServerKeepsIt() throws Exception {
        store.add("post", post("p-1", "20", "1500000000", "a walk by the river"));
        store.add("favorite", row("user_id", "31", "photo_id", "p-1"));
        FollowingFragment page = (FollowingFragment) firstPageChild();
        awaitFeeds(page, 1);
        View like = laidOutList(page).findViewById(R.id.fav_view);
        assertEquals("\u2661 1", ((TextView) like).getText().toString());

        like.performClick();
        // the card is drawn again from the list's own feed, before the server answers
        TextView shown = (TextView) laidOutList(page).findViewById(R.id.fav_view);
        assertEquals("\u2665 2", shown.getText().toString());
        await("the like", () -> store.first("favorite", "user_id", "10") != null);
        assertEquals("p-1", store.first("favorite", "user_id", "10").get("photo_id").getAsString());
    }

    @Test
    public void theFetchedPostsAreCachedWithTheirPublishTimeLikesAndCommentCount() throws Exception {
        store.add("post", post("p-1", "20", "1500000000", "a walk by the river"));
        store.add("favorite", row("user_id", "31", "photo_id", "p-1"));
        store.add("favorite", row("user_id", "32", "photo_id", "p-1"));
        store.add("comment", row("photo_id", "p-1", "user_id", "31", "content", "nice", "create_time", "1500000100"));

        FollowingFragment page = (FollowingFragment) firstPageChild();
        awaitFeeds(page, 1);
        String shown = page.adapter.getFeed(0).getCreateTime();

        // the detail's offline path reads the post back from the local cache by its id
        await("the cached post", () -> FeedDao.findFeed(context, "p-1") != null);
        Feed cached = FeedDao.findFeed(context, "p-1");
        assertEquals(DateUtils2.formatDateTime(1500000000000L), shown);
        assertEquals(shown, cached.getCreateTime());
        assertEquals("20", cached.getAuthor().getUserId());
        assertEquals(2, cached.getThumbCount());
        assertEquals(2, User.parseUsers(cached.getTime()).size());
        assertEquals(1, cached.getForwardCount());
        // the following page's offline path (FollowingPresenter.refreshFeeds) reads the list by its remark
        java.util.List<Feed> offline = FeedDao.queryFeeds(context, Feed.Remark.NEWS.name(), "10");
        assertEquals(1, offline.size());
        assertEquals("p-1", offline.get(0).getFeedId());
    }

    @Test
    public void aPullOnTheFollowingPageBringsANewerPost() throws Exception {
        store.add("post", post("p-1", "20", "1500000000", "a walk by the river"));
        FollowingFragment page = (FollowingFragment) firstPageChild();
        awaitFeeds(page, 1);
        store.add("post", post("p-2", "20", "1500000100", "the harbour at night"));

        View refresh = page.getView().findViewById(R.id.pull_refresh_layout);
        refresh.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        refresh.layout(0, 0, 1080, 1920);
        pull(refresh);

        awaitFeeds(page, 2);
        assertEquals("p-2", page.adapter.getFeed(0).getFeedId());
    }

    @Test
    public void aPostPublishedThroughTheComposerShowsOnTheFollowingPage() throws Exception {
        File jpeg = folder.newFile("harbour.jpg");
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ImageSelectionActivity picker = Robolectric.buildActivity(ImageSelectionActivity.class).setup().get();
        Photo photo = new Photo();
        photo.setUrl(jpeg.getAbsolutePath());
        photo.setType(1);
        ArrayList<Attachment> chosen = new ArrayList<>();
        chosen.add(photo);
        answer(picker, 7, new Intent()
                .putParcelableArrayListExtra("list", chosen).putExtra("selected_type", 1).putExtra("next_click", true));
        Intent edit = shadowOf(picker).getNextStartedActivityForResult().intent;
        answer(picker, 34, new Intent().putExtra("edited_photo_paths", edit.getStringArrayExtra("edit_photo_paths")));
        ShareFeedNewActivity composer = Robolectric.buildActivity(ShareFeedNewActivity.class,
                shadowOf(picker).getNextStartedActivity()).setup().get();
        ((EditText) composer.findViewById(R.id.image_title_content)).setText("Green harbour");
        composer.findViewById(R.id.sharefeed_next_step).performClick();
        JsonObject posted = null;
        long end = System.currentTimeMillis() + 30000;
        while ((posted = store.first("post", "user_id", "10")) == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertTrue("the post reaches the server", posted != null);

        FollowingFragment page = (FollowingFragment) firstPageChild();
        awaitFeeds(page, 1);

        assertEquals(posted.get("id").getAsString(), page.adapter.getFeed(0).getFeedId());
        assertEquals(posted.getAsJsonArray("photos").get(0).getAsString(),
                page.adapter.getFeed(0).getPhotos().get(0).getThumbPath());
        // its card reads its caption
        TextView caption = (TextView) laidOutList(page).getChildAt(1).findViewById(R.id.description_tv);
        assertEquals("Green harbour", caption.getText().toString());
    }

    @Test
    public void theGridDisplayModeShowsTheFeedsInTwoColumns() throws Exception {
        store.add("post", post("p-1", "20", "1500000000", "a walk by the river"));
        Settings.INSTANCE.setFeedListDisplayMode(2);
        try {
            FollowingFragment page = (FollowingFragment) firstPageChild();
            awaitFeeds(page, 1);

            RecyclerView list = laidOutList(page);
            assertEquals(2, ((StaggeredGridLayoutManager) list.getLayoutManager()).getSpanCount());
            TextView name = (TextView) list.findViewById(R.id.username_tv);
            assertEquals("user 20", name.getText().toString());
        } finally {
            Settings.INSTANCE.setFeedListDisplayMode(1);
        }
    }

    @Test
    public void aVideoPostInTheGridShowsItsDurationOnItsCover() throws Exception {
        JsonObject post = post("p-1", "20", "1500000000", "a walk by the river");
        post.addProperty("type", 2);
        post.addProperty("video_time", 75);
        com.google.gson.JsonArray photos = new com.google.gson.JsonArray();
        photos.add(jpeg(folder.newFile("river.jpg")).toURI().toString());
        post.add("photos", photos);
        store.add("post", post);
        Settings.INSTANCE.setFeedListDisplayMode(2);
        try {
            FollowingFragment page = (FollowingFragment) firstPageChild();
            awaitFeeds(page, 1);
            TextView duration = (TextView) laidOutList(page).findViewById(R.id.tv_video_duration);
            await("the cover", () -> duration.getVisibility() == View.VISIBLE);
            assertEquals("1:15", duration.getText().toString());
        } finally {
            Settings.INSTANCE.setFeedListDisplayMode(1);
        }
    }

    @Test
    public void theOwnVideoPostEditedFromItsMoreSheetKeepsItsDuration() throws Exception {
        JsonObject post = post("p-1", "10", "1500000000", "a walk by the river");
        post.addProperty("type", 2);
        post.addProperty("video_time", 75);
        store.add("post", post);
        FollowingFragment page = (FollowingFragment) firstPageChild();
        awaitFeeds(page, 1);

        View modify = moreSheet(page, laidOutList(page)).getView().findViewById(R.id.more_modify_feed);
        assertEquals(View.VISIBLE, modify.getVisibility());
        modify.performClick();
        Intent editor = shadowOf(page.getActivity()).getNextStartedActivity();
        assertEquals("75000", ((FeedSenderInfo) editor.getParcelableExtra("extra_modify_feed")).getVideoTime());
    }

    @Test
    public void aDraftShowsAboveTheFeedsAndOpensThePostEditorAgain() throws Exception {
        FeedSenderInfo draft = new FeedSenderInfo.Builder().withFeedId("d-1").withTitle("half written").build();
        // kept before the page reads its drafts (FeedSenderRepository.saveFeedSender does it on a worker)
        DraftStore.insertDraft(context, draft);

        Fragment first = firstPageChild();
        View page = first.getView();

        DraftItemView shown = null;
        long end = System.currentTimeMillis() + 30000;
        while ((shown = findDraft(page)) == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
            page.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
            page.layout(0, 0, 1080, 5000);
        }
        assertTrue(shown != null);

        shown.findViewById(R.id.iv_pen).performClick();
        Intent editor = shadowOf(first.getActivity()).getNextStartedActivity();
        assertEquals(ShareFeedNewActivity.class.getName(), editor.getComponent().getClassName());
        assertTrue(editor.getBooleanExtra("extra_from_draft", false));
        assertEquals("d-1", ((FeedSenderInfo) editor.getParcelableExtra("extra_feed")).getFeedId());
    }

    @Test
    public void aPageClosedBeforeItsDraftsAndFeedsArriveTakesNoneOfThem() throws Exception {
        store.add("post", post("p-1", "20", "1500000000", "a walk by the river"));
        DraftStore.insertDraft(context, new FeedSenderInfo.Builder().withFeedId("d-1").withTitle("half written").build());
        org.robolectric.android.controller.ActivityController<FragmentActivity> host =
                Robolectric.buildActivity(FragmentActivity.class).setup();
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, new FollowingFragment()).commitNow();
        host.pause().stop().destroy();
        // the drafts and the first page answer after the page is gone
        long end = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    @Test
    public void aPostIsReportedFromItsMoreSheetAndTheServerKeepsTheReport() throws Exception {
        store.add("post", post("p-1", "20", "1500000000", "a walk by the river"));
        FollowingFragment page = (FollowingFragment) firstPageChild();
        awaitFeeds(page, 1);
        RecyclerView list = laidOutList(page);

        Fragment sheet = moreSheet(page, list);
        sheet.getView().findViewById(R.id.more_report).performClick();
        ViewGroup reasons = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView();
        reasons.getChildAt(1).performClick();

        await("the report", () -> store.first("report", "photo_id", "p-1") != null);
        JsonObject report = store.first("report", "photo_id", "p-1");
        assertEquals("10", report.get("user_id").getAsString());
        assertEquals("1", report.get("type").getAsString());
    }

    @Test
    public void aPostForwardedToAFollowerFromItsMoreSheetCarriesItsPicture() throws Exception {
        JsonObject post = post("p-1", "20", "1500000000", "a walk by the river");
        com.google.gson.JsonArray photos = new com.google.gson.JsonArray();
        photos.add("http://127.0.0.1:9/river.jpg");
        post.add("photos", photos);
        store.add("post", post);
        FollowingFragment page = (FollowingFragment) firstPageChild();
        awaitFeeds(page, 1);
        RecyclerView list = laidOutList(page);

        Fragment sheet = moreSheet(page, list);
        sheet.getView().findViewById(R.id.more_share_neoshare).performClick();
        Intent choose = shadowOf(page.getActivity()).getNextStartedActivity();
        cn.dradaria.neoshare.sharesdk.neoshare.NeoShareToMsg sent = choose.getBundleExtra("neoShareToBundle")
                .getParcelable("neoShareToMsg");
        assertEquals("http://127.0.0.1:9/river.jpg", sent.imgUrl);
    }

    @Test
    public void theShareSheetOfATwoPhotoPostStaysOpenAndMakesItsImageCard() throws Exception {
        storeRiverPost("river.jpg", "bridge.jpg");
        FollowingFragment page = (FollowingFragment) firstPageChild();
        awaitFeeds(page, 1);

        laidOutList(page).findViewById(R.id.tv_action_share).performClick();
        ShadowLooper.idleMainLooper();
        Fragment sheet = page.getFragmentManager().findFragmentByTag("FeedShareDialog");
        // the sheet polls once a second until the card's two photos are loaded, then draws the card
        ImageView card = (ImageView) sheet.getView().findViewById(R.id.iv_feed_share_iamge_card);
        await("the image card", () -> card.getDrawable() != null);
        assertTrue(sheet.isAdded());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void theShareSheetOfAOnePhotoPostMakesItsImageCardAndSaveWritesIt() throws Exception {
        storeRiverPost("river.jpg");
        FollowingFragment page = (FollowingFragment) firstPageChild();
        awaitFeeds(page, 1);

        laidOutList(page).findViewById(R.id.tv_action_share).performClick();
        ShadowLooper.idleMainLooper();
        android.support.v4.app.DialogFragment sheet = (android.support.v4.app.DialogFragment)
                page.getFragmentManager().findFragmentByTag("FeedShareDialog");
        ImageView card = (ImageView) sheet.getView().findViewById(R.id.iv_feed_share_iamge_card);
        await("the image card", () -> card.getDrawable() != null);

        tap(sheet.getDialog().getWindow(), sheet.getView().findViewById(R.id.tv_share_save));
        // the card is written on a worker while the sheet closes (200 ms), so the clock stands still meanwhile
        java.util.List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        long end = System.currentTimeMillis() + 10000;
        while (sent.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("the saved card", !sent.isEmpty());
        Intent scan = sent.get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertTrue(new File(scan.getData().getPath()).length() > 0);
    }

    /** Post p-1 of user 20, "a walk by the river", with a JPEG of each name as its photos. */
    private void storeRiverPost(String... names) throws Exception {
        JsonObject post = post("p-1", "20", "1500000000", "a walk by the river");
        com.google.gson.JsonArray photos = new com.google.gson.JsonArray();
        for (String name : names) {
            photos.add(jpeg(folder.newFile(name)).toURI().toString());
        }
        post.add("photos", photos);
        store.add("post", post);
    }

    /** The picker gets the answer of the page that it started for this request code. */
    private static void answer(Activity picker, int requestCode, Intent data) throws Exception {
        Method onResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        onResult.setAccessible(true);
        onResult.invoke(picker, requestCode, Activity.RESULT_OK, data);
    }

    private static DraftItemView findDraft(View view) {
        if (view instanceof DraftItemView) {
            return (DraftItemView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                DraftItemView found = findDraft(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void awaitFeeds(FollowingFragment page, int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (page.adapter.getFeedCount() < count && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertEquals(count, page.adapter.getFeedCount());
    }

    private static JsonObject post(String id, String userId, String createTime, String text) {
        JsonObject post = row("id", id, "user_id", userId, "create_time", createTime, "tags", text);
        post.add("user", row("user_id", userId, "nickname", "user " + userId));
        return post;
    }

    /** The home tab's first page, added to a new host screen: the page that it shows first. */
    private static Fragment firstPageChild() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FirstPageFragment firstPage = new FirstPageFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, firstPage).commitNow();
        ShadowLooper.idleMainLooper();
        return firstPage.getChildFragmentManager().getFragments().get(0);
    }
}
