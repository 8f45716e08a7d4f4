package cn.dradaria.neoshare.feed.view;

import static cn.dradaria.neoshare.TestSupport.await;
import static cn.dradaria.neoshare.TestSupport.pull;
import static cn.dradaria.neoshare.TestSupport.jpeg;
import static cn.dradaria.neoshare.TestSupport.signIn;
import static cn.dradaria.neoshare.TestSupport.startedTo;
import static cn.dradaria.neoshare.TestSupport.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.dradaria.apiserver.ApiServer;
import cn.dradaria.apiserver.Store;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.feed.FirstPageFragment;
import cn.dradaria.neoshare.feed.model.Photo;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.feed.widget.CommentDialogFragment;
import cn.dradaria.neoshare.message.model.notification.FeedNotification;
import cn.dradaria.neoshare.service.db.FeedDao;
import cn.dradaria.neoshare.utils.DateUtils2;
import cn.dradaria.neoshare.view.LoadingView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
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
import org.robolectric.shadows.ShadowToast;

/**
 * The feed detail screen, opened as the home list opens it: the post and its comments come from
 * the API server, a comment written there and a like are kept by it, and the users who like the
 * post are listed.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedDetailActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private Store store;

    @Before
    public void signedInUser() throws Exception {
        ApiServer.start();
        store = ApiServer.store();
        store.clear();
        store.add("session", row("token_id", "t-10", "user_id", "10"));
        User me = new User();
        me.setUserId("10");
        signIn(context, "t-10", me);
    }

    @Test
    public void theDetailShowsThePostAndItsComments() throws Exception {
        JsonObject post = row("id", "7", "user_id", "20", "create_time", "1500000000", "content", "evening harbour");
        post.add("user", row("user_id", "20", "nickname", "harbour walker"));
        com.google.gson.JsonArray photos = new com.google.gson.JsonArray();
        photos.add("http://127.0.0.1:9/harbour.jpg");
        post.add("photos", photos);
        store.add("post", post);
        store.add("user", row("user_id", "30", "nickname", "commenter"));
        store.add("comment", row("photo_id", "7", "user_id", "30", "content", "nice light", "reply_id", "",
                "create_time", "1500000100"));

        Intent intent = new Intent(context, FeedDetailActivity.class);
        intent.putExtra("source", "follow_page");
        intent.putExtra("feed_id", "7");
        FeedDetailActivity activity = Robolectric.buildActivity(FeedDetailActivity.class, intent).setup().get();
        View root = activity.getWindow().getDecorView();

        awaitText(root, "nice light");
        assertTrue(hasText(root, "harbour walker"));
        // the fetched post is kept in the local cache with its publish time
        await("the cached post", () -> FeedDao.findFeed(context, "7") != null);
        assertEquals(DateUtils2.formatDateTime(1500000000000L), FeedDao.findFeed(context, "7").getCreateTime());

        // forwarded to a follower from its more sheet (as a link), the post carries its picture
        assertEquals("http://127.0.0.1:9/harbour.jpg", forwarded(activity).imgUrl);
    }

    @Test
    public void aPostOpenedFromTheHomeListIsForwardedWithItsPicture() throws Exception {
        addFollowedPost("17");
        // the detail shows the post that the home list cached
        FeedDetailActivity activity = openedFromTheHomeList("17");
        awaitText(activity.getWindow().getDecorView(), "harbour walker");
        assertEquals(new File(folder.getRoot(), "17.jpg").toURI().toString(), forwarded(activity).imgUrl);
    }

    @Test
    public void aLabelledPostLoadedFromTheServerIsForwardedWithItsCaption() throws Exception {
        addFollowedPost("19");
        // kept as the publishing endpoint keeps a post made in the app with a label
        store.first("post", "id", "19").addProperty("title", "evening harbour");
        store.first("post", "id", "19").addProperty("tags", "[{\"id\":\"680\",\"name\":\"Estuary waders\",\"type\":\"hot_tag\"}]");
        Intent intent = new Intent(context, FeedDetailActivity.class).putExtra("feed_id", "19");
        FeedDetailActivity activity = Robolectric.buildActivity(FeedDetailActivity.class, intent).setup().get();
        awaitText(activity.getWindow().getDecorView(), "harbour walker");
        assertEquals("evening harbour", forwarded(activity).title);
    }

    /** What the detail's more sheet forwards to a follower (as a link). */
    public static cn.dradaria.neoshare.sharesdk.neoshare.NeoShareToMsg forwarded(FeedDetailActivity activity) {
        activity.findViewById(R.id.tv_action_more).performClick();
        ShadowLooper.idleMainLooper();
        activity.getSupportFragmentManager().findFragmentByTag("FeedShareDialog").getView()
                .findViewById(R.id.more_share_neoshare).performClick();
        return org.robolectric.Shadows.shadowOf(activity)
                .getNextStartedActivity().getBundleExtra("neoShareToBundle").getParcelable("neoShareToMsg");
    }

    @Test
    public void aCommentAndALikeOnTheDetailAreKeptByTheServer() throws Exception {
        JsonObject post = row("id", "8", "user_id", "20", "create_time", "1500000000", "content", "morning fog");
        post.add("user", row("user_id", "20", "nickname", "fog lover"));
        store.add("post", post);

        Intent intent = new Intent(context, FeedDetailActivity.class);
        intent.putExtra("feed_id", "8");
        FeedDetailActivity activity = Robolectric.buildActivity(FeedDetailActivity.class, intent).setup().get();
        View root = activity.getWindow().getDecorView();
        awaitText(root, "fog lover");
        // the pager makes its pages anew when the next page's posts come: comment on the page that then stands
        ApiServer.awaitQuiet();
        ShadowLooper.idleMainLooper();
        awaitText(root, "fog lover");

        FeedDetailFragment detail = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof FeedDetailFragment) {
                detail = (FeedDetailFragment) fragment;
            }
        }
        detail.onCommentClicked();
        ShadowLooper.idleMainLooper();
        CommentDialogFragment editor = (CommentDialogFragment) detail.getFragmentManager()
                .findFragmentByTag(FeedDetailFragment.class.getSimpleName());
        editor.onSend("such soft light", null);

        JsonObject kept = null;
        long end = System.currentTimeMillis() + 10000;
        while ((kept = store.first("comment", "photo_id", "8")) == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertTrue("the server keeps the comment", kept != null);
        assertEquals("10", kept.get("user_id").getAsString());
        assertEquals("such soft light", kept.get("content").getAsString());
        awaitText(root, "such soft light");

        // a like goes to the server as a like, and a second one takes it back
        detail.onLikeClicked();
        awaitRows("favorite", 1);
        assertEquals("10", store.first("favorite", "photo_id", "8").get("user_id").getAsString());
        detail.onLikeClicked();
        awaitRows("favorite", 0);
    }

    @Test
    public void aPostIsStoredFromTheDetailAndTakenOutAgain() throws Exception {
        JsonObject post = row("id", "17", "user_id", "20", "create_time", "1500000000");
        post.add("user", row("user_id", "20", "nickname", "lighthouse keeper"));
        store.add("post", post);
        Intent intent = new Intent(context, FeedDetailActivity.class).putExtra("feed_id", "17");
        FeedDetailActivity activity = Robolectric.buildActivity(FeedDetailActivity.class, intent).setup().get();
        awaitText(activity.getWindow().getDecorView(), "lighthouse keeper");
        FeedDetailFragment detail = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof FeedDetailFragment) {
                detail = (FeedDetailFragment) fragment;
            }
        }

        detail.onCollectClicked();
        awaitRows("collection", 1);
        assertEquals("10", store.first("collection", "photo_id", "17").get("user_id").getAsString());

        // the detail opened again knows the post is stored, and a second store takes it out
        FeedDetailActivity again = Robolectric.buildActivity(FeedDetailActivity.class, intent).setup().get();
        awaitText(again.getWindow().getDecorView(), "lighthouse keeper");
        for (Fragment fragment : again.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof FeedDetailFragment) {
                detail = (FeedDetailFragment) fragment;
            }
        }
        detail.onCollectClicked();
        awaitRows("collection", 0);
    }

    @Test
    public void theUsersWhoLikeAPostAreListed() throws Exception {
        store.add("post", row("id", "9", "user_id", "20", "create_time", "1500000000"));
        store.add("user", row("user_id", "31", "nickname", "first liker"));
        store.add("user", row("user_id", "32", "nickname", "second liker"));
        store.add("favorite", row("user_id", "31", "photo_id", "9"));
        store.add("favorite", row("user_id", "32", "photo_id", "9"));

        Intent intent = new Intent(context, FavoritesListActivity.class).putExtra("feed_id", "9");
        FavoritesListActivity activity = Robolectric.buildActivity(FavoritesListActivity.class, intent).setup().get();
        View root = activity.getWindow().getDecorView();

        awaitText(root, "first liker");
        assertTrue(hasText(root, "second liker"));
    }

    @Test
    public void aLikerWhoFollowsTheViewerIsFollowedBackByATapOnTheRow() throws Exception {
        store.add("post", row("id", "9", "user_id", "20", "create_time", "1500000000"));
        store.add("user", row("user_id", "31", "nickname", "first liker"));
        store.add("favorite", row("user_id", "31", "photo_id", "9"));
        store.add("follow", row("user_id", "31", "follow_user_id", "10"));

        Intent intent = new Intent(context, FavoritesListActivity.class).putExtra("feed_id", "9");
        View root = Robolectric.buildActivity(FavoritesListActivity.class, intent).setup().get().getWindow().getDecorView();
        awaitText(root, "first liker");
        root.findViewById(R.id.favor_ll).performClick();
        awaitRows("follow", 2);
    }

    @Test
    public void aPhotoCommentIsUploadedConfirmedAsTheRemarkAndKeptWithItsPhoto() throws Exception {
        JsonObject post = row("id", "12", "user_id", "20", "create_time", "1500000000");
        post.add("user", row("user_id", "20", "nickname", "river walker"));
        store.add("post", post);
        File jpeg = folder.newFile("remark.jpg");
        Bitmap bitmap = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Intent intent = new Intent(context, FeedDetailActivity.class).putExtra("feed_id", "12");
        FeedDetailActivity activity = Robolectric.buildActivity(FeedDetailActivity.class, intent).setup().get();
        awaitText(activity.getWindow().getDecorView(), "river walker");
        // the pager makes its pages anew when the next page's posts come: comment on the page that then stands
        ApiServer.awaitQuiet();
        ShadowLooper.idleMainLooper();
        awaitText(activity.getWindow().getDecorView(), "river walker");
        FeedDetailFragment detail = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof FeedDetailFragment) {
                detail = (FeedDetailFragment) fragment;
            }
        }
        ShadowLooper.idleMainLooper();
        detail.onCommentClicked();
        ShadowLooper.idleMainLooper();
        Photo photo = new Photo();
        photo.setUrl(jpeg.getAbsolutePath());
        ((CommentDialogFragment) detail.getFragmentManager().findFragmentByTag(FeedDetailFragment.class.getSimpleName()))
                .onSend("look at this", photo);

        await("the photo comment", () -> store.first("comment", "photo_id", "12") != null);
        JsonObject remark = store.first("photo_remark", "post_id", "12");
        assertEquals("10", remark.get("user_id").getAsString());
        JsonObject comment = store.first("comment", "photo_id", "12");
        assertEquals("look at this", comment.get("content").getAsString());
        assertEquals(remark.get("url").getAsString(), comment.get("thumb_urls").getAsString());
    }

    @Test
    public void aCommentsPhotoOpensInThePhotoPager() throws Exception {
        store.add("post", row("id", "11", "user_id", "20", "create_time", "1500000000"));
        store.add("user", row("user_id", "30", "nickname", "photo commenter"));
        store.add("comment", row("photo_id", "11", "user_id", "30", "content", "like this", "reply_id", "",
                "create_time", "1500000100", "thumb_urls", "http://127.0.0.1/t.jpg",
                "origin_urls", "http://127.0.0.1/o.jpg,http://127.0.0.1/o2.jpg"));

        Intent intent = new Intent(context, FeedDetailActivity.class).putExtra("feed_id", "11");
        FeedDetailActivity activity = Robolectric.buildActivity(FeedDetailActivity.class, intent).setup().get();
        View root = activity.getWindow().getDecorView();
        awaitText(root, "like this");
        root.findViewById(R.id.remark_photo).performClick();

        Intent opened = startedTo(activity, PhotoViewDetailActivity.class);
        PhotoViewDetailActivity pager = Robolectric.buildActivity(PhotoViewDetailActivity.class, opened).setup().get();
        ViewPager photos = (ViewPager) pager.findViewById(R.id.photos);
        assertEquals(1, photos.getAdapter().getCount());
    }

    @Test
    public void aPostOpenedFromTheHomeListShowsItsLikesFromTheServer() throws Exception {
        addFollowedPost("13");
        store.add("favorite", row("user_id", "31", "photo_id", "13"));
        store.add("favorite", row("user_id", "32", "photo_id", "13"));

        FeedDetailActivity activity = openedFromTheHomeList("13");

        View like = activity.findViewById(R.id.fav_view);
        awaitText(like, "\u2661 2");
        // a like that goes ahead shows at once; one declined without a network changes nothing
        like.performClick();
        assertEquals("\u2665 3", ((TextView) like).getText().toString());
        awaitRows("favorite", 3);
        for (NetworkInfo network : ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo()) {
            shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        }
        like.performClick();
        assertEquals("\u2665 3", ((TextView) like).getText().toString());
    }

    @Test
    public void aPullOnTheDetailKeepsTheAuthorAndTheLike() throws Exception {
        addFollowedPost("18");
        store.first("post", "id", "18").remove("user");
        store.add("user", row("user_id", "20", "nickname", "harbour walker"));
        store.add("favorite", row("user_id", "10", "photo_id", "18"));
        FeedDetailActivity activity = openedFromTheHomeList("18");
        View like = activity.findViewById(R.id.fav_view);
        awaitText(like, "\u2665 1");
        ApiServer.awaitQuiet();

        SwipeRefreshLayout refresh = (SwipeRefreshLayout) activity.findViewById(R.id.pull_refresh_layout);
        pull(refresh);
        assertTrue("the pull refreshes", refresh.isRefreshing());
        await("the refreshed post", () -> !refresh.isRefreshing());
        assertEquals("\u2665 1", ((TextView) like).getText().toString());
        assertTrue("the author", hasText(activity.getWindow().getDecorView(), "harbour walker"));
    }

    @Test
    public void aPhotoOfAPostOpenedFromTheHomeListOpensInThePhotoViewer() throws Exception {
        addFollowedPost("14");
        assertTheTappedPhotoOpensInTheViewer(openedFromTheHomeList("14"));
    }

    @Test
    public void aPostOpenedByItsIdShowsItsPhotoFromTheServer() throws Exception {
        addFollowedPost("15");
        Intent intent = new Intent(context, FeedDetailActivity.class).putExtra("feed_id", "15");
        PhotoViewDetailActivity viewer =
                assertTheTappedPhotoOpensInTheViewer(Robolectric.buildActivity(FeedDetailActivity.class, intent).setup().get());

        // a long press on the photo offers to save it
        ViewPager pages = (ViewPager) viewer.findViewById(R.id.photos);
        long now = SystemClock.uptimeMillis();
        pages.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
                pages.getWidth() / 2f, pages.getHeight() / 2f, 0));
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100, TimeUnit.MILLISECONDS);
        PopupWindow save = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue("the save popup shows", save != null && save.isShowing() && save.getContentView().findViewById(R.id.save) != null);
    }

    @Test
    public void aVideoPostOpenedByItsIdShowsItsDurationOnItsCover() throws Exception {
        addFollowedPost("18");
        store.first("post", "id", "18").addProperty("type", "2");
        store.first("post", "id", "18").addProperty("videoTime", 75);
        Intent intent = new Intent(context, FeedDetailActivity.class).putExtra("feed_id", "18");
        FeedDetailActivity activity = Robolectric.buildActivity(FeedDetailActivity.class, intent).setup().get();
        await("the cover", () -> activity.findViewById(R.id.video_duration) != null
                && activity.findViewById(R.id.video_duration).getVisibility() == View.VISIBLE);
        assertEquals("1:15", ((TextView) activity.findViewById(R.id.video_duration)).getText().toString());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void aPostOpenedFromAPushNoticeShowsItsPhoto() throws Exception {
        addFollowedPost("21");
        // a stored post without `type`
        store.first("post", "id", "21").remove("type");
        FeedNotification notice = new FeedNotification();
        notice.parseExtra("{\"uri\":\"content://cn.dradaria.neoshare/feeds/21\"}");
        FeedDetailActivity activity =
                Robolectric.buildActivity(FeedDetailActivity.class, notice.makeClickJumpIntent()).setup().get();
        awaitText(activity.getWindow().getDecorView(), "harbour walker");
        ImageView photo = (ImageView) activity.findViewById(R.id.picture_item_img);
        await("the photo", () -> photo.getDrawable() != null && photo.getLayoutParams().height > 0);
    }

    @Test
    public void theViewerSavesThePhotoOfAnOwnerWhoSetNoProtection() throws Exception {
        addFollowedPost("16");
        Intent intent = new Intent(context, FeedDetailActivity.class).putExtra("feed_id", "16");
        PhotoViewDetailActivity viewer =
                assertTheTappedPhotoOpensInTheViewer(Robolectric.buildActivity(FeedDetailActivity.class, intent).setup().get());
        ApiServer.awaitQuiet();
        ShadowLooper.idleMainLooper();
        viewer.findViewById(R.id.origin_save).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(ShadowToast.showedCustomToast(context.getString(R.string.cannot_save_as_copyright_protect), R.id.message));
    }

    /** Once the post of addFollowedPost shows, a tap on its photo opens the viewer, whose one page shows it: the viewer. */
    private static PhotoViewDetailActivity assertTheTappedPhotoOpensInTheViewer(FeedDetailActivity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        awaitText(root, "harbour walker");
        root.findViewById(R.id.picture_item_img).performClick();
        Intent opened = startedTo(activity, PhotoViewDetailActivity.class);
        assertTrue("the photo viewer opens", opened != null);
        PhotoViewDetailActivity viewer = Robolectric.buildActivity(PhotoViewDetailActivity.class, opened).setup().get();
        assertEquals(1, ((ViewPager) viewer.findViewById(R.id.photos)).getAdapter().getCount());
        await("the page shows the photo", () -> {
            Thread.sleep(10);
            LoadingView page = (LoadingView) viewer.findViewById(R.id.photo_item_progressView);
            return page != null && page.getState() == LoadingView.STATE_HIDDEN;
        });
        return viewer;
    }

    /** A post with a photo (a JPEG at hand) by user 20, whom the signed-in user follows. */
    private void addFollowedPost(String id) throws Exception {
        File photo = jpeg(folder.newFile(id + ".jpg"));
        store.add("follow", row("user_id", "10", "follow_user_id", "20"));
        JsonObject post = row("id", id, "user_id", "20", "create_time", "1500000000", "type", "1");
        post.add("user", row("user_id", "20", "nickname", "harbour walker"));
        JsonArray photos = new JsonArray();
        photos.add(photo.toURI().toString());
        post.add("photos", photos);
        store.add("post", post);
    }

    /** The detail that a tap on the post's card opens, once the home list has fetched and cached the post. */
    private FeedDetailActivity openedFromTheHomeList(String id) throws Exception {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FirstPageFragment firstPage = new FirstPageFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, firstPage).commitNow();
        ShadowLooper.idleMainLooper();
        View list = firstPage.getChildFragmentManager().getFragments().get(0).getView();
        awaitText(list, "harbour walker");
        await("the cached post", () -> FeedDao.findFeed(context, id) != null);

        list.findViewById(R.id.description_tv).performClick();
        Intent opened = startedTo(host, FeedDetailActivity.class);
        return Robolectric.buildActivity(FeedDetailActivity.class, opened).setup().get();
    }

    private void awaitRows(String table, int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (store.rows(table).size() != count && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertEquals(count, store.rows(table).size());
    }

    @Test
    public void aPostThatTheServerNoLongerHasShowsTheFailureInsteadOfCrashing() throws Exception {
        // its answers carry the error code 1101, which the presenter reads as a String
        Intent intent = new Intent(context, FeedDetailActivity.class).putExtra("feed_id", "99");
        FeedDetailActivity activity = Robolectric.buildActivity(FeedDetailActivity.class, intent).setup().get();
        awaitText(activity.getWindow().getDecorView(), context.getString(R.string.network_error));
    }

    @Test
    public void swipingOnThroughAContestsWorksAsksEachNextPageAfterTheLastOneShown() throws Exception {
        java.util.List<String> asked = new java.util.concurrent.CopyOnWriteArrayList<>();
        ApiServer.register("megagame/get_post_by_megagame.action", call -> {
            asked.add(call.param("sort_key", ""));
            int after = Integer.parseInt(call.param("sort_key", "k0").substring(1));
            JsonArray page = new JsonArray();
            for (int id = after + 1; id <= after + 18; id++) {
                page.add(row("id", "" + id, "sort_key", "k" + id));
            }
            return page;
        });
        try {
            java.util.ArrayList<String> ids = new java.util.ArrayList<>();
            for (int id = 1; id <= 18; id++) {
                ids.add("" + id);
            }
            android.os.Bundle swipe = cn.dradaria.neoshare.feed.data.FeedBundles.createFeedIdsBundle(9, ids);
            swipe.putString("tagId", "41");
            swipe.putString("sort_key", "k18");
            Intent intent = new Intent(context, FeedDetailActivity.class).putExtra("type", 9).putExtra("swipe", swipe);
            FeedDetailActivity activity = Robolectric.buildActivity(FeedDetailActivity.class, intent).setup().get();
            ViewPager pager = (ViewPager) activity.findViewById(R.id.feed_detail_viewpager);
            pager.setCurrentItem(15);
            await("the second page", () -> pager.getAdapter().getCount() == 36);
            pager.setCurrentItem(33);
            await("the third page", () -> pager.getAdapter().getCount() == 54);
            assertEquals(java.util.Arrays.asList("k18", "k36"), asked);
        } finally {
            new cn.dradaria.apiserver.DiscoveryEndpoints().install();
        }
    }

    private static void awaitText(View root, String text) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!hasText(root, text) && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 5000);
        }
        assertTrue(text, hasText(root, text));
    }

    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
