package cn.dradaria.neoshare.share;

import static cn.dradaria.neoshare.TestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import cn.dradaria.apiserver.ApiServer;
import cn.dradaria.apiserver.Store;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.feed.FirstPageFragment;
import cn.dradaria.neoshare.feed.model.Photo;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.service.db.PhotoDao;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import android.content.Intent;
import cn.dradaria.neoshare.TestSupport;
import cn.dradaria.neoshare.share.adapter.PhotosRcvAdapter;
import cn.dradaria.neoshare.view.GridItemView;

/** Posting again from one's past posts: the user's own posts are listed. */
@RunWith(RobolectricTestRunner.class)
public class HistoryFeedActivityTest {

    private static JsonObject json(String text) {
        return new JsonParser().parse(text).getAsJsonObject();
    }

    @Before
    public void aUserWithPosts() throws Exception {
        ApiServer.start();
        Store store = ApiServer.store();
        store.clear();
        store.add("session", json("{'token_id':'t-6','user_id':'6'}"));
        store.add("post", json("{'user_id':'6','create_time':1,'title':'Sea','type':1,'photos':['http://127.0.0.1/a.jpg']}"));
        store.add("post", json("{'user_id':'9','create_time':2,'title':'Not mine','type':1,'photos':[]}"));
        store.add("post", json("{'user_id':'6','create_time':3,'title':'Hills','type':1,'photos':['http://127.0.0.1/b.jpg']}"));
        User me = new User();
        me.setUserId("6");
        signIn(RuntimeEnvironment.getApplication(), "t-6", me);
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
    public void theUsersOwnPostsAreListed() throws Exception {
        HistoryFeedActivity history = Robolectric.buildActivity(HistoryFeedActivity.class).setup().get();
        RecyclerView grid = (RecyclerView) history.findViewById(R.id.recyclerview);
        long end = System.currentTimeMillis() + 10000;
        while (grid.getAdapter().getItemCount() == 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(3, grid.getAdapter().getItemCount()); // two posts and the footer
    }

    @Test
    public void aChosenPastPostOpensTheComposerWithItsPhotosAndIsPublishedAgainWithTheLabel() throws Exception {
        ShareFeedNewActivity composer = newestPastPostInTheComposer();
        RecyclerView tiles = (RecyclerView) composer.findViewById(R.id.rv_photos);
        assertEquals(1, ((PhotosRcvAdapter) tiles.getAdapter()).getPhotoCount());

        JsonObject hills = ApiServer.store().first("post", "title", "Hills");
        ((android.widget.EditText) composer.findViewById(R.id.image_title_content)).setText("Hills at dawn");
        composer.findViewById(R.id.sharefeed_next_step).performClick();
        TestSupport.await("the post changed", () -> "Hills at dawn".equals(hills.get("title").getAsString()));
        assertTrue(hills.get("tags").getAsString().contains("\"Dawn\""));
        assertEquals(3, ApiServer.store().rows("post").size());
        // the post's photo stays on the server: no upload of it was tried and failed
        assertNotEquals(Photo.State.SEND_FAILED, ((PhotosRcvAdapter) tiles.getAdapter()).getPhotos().get(0).getState());
    }

    @Test
    public void aPastPostThatCouldNotGoOutKeepsItsLabelAndUploadsNoPhotoWhenResentFromTheFollowingPage() throws Exception {
        // chosen from the label's picker, so the post goes out with its label
        ShareFeedNewActivity composer = newestPastPostInTheComposer();
        TestSupport.await("the upload's authentication", () -> !ApiServer.store().rows("auth").isEmpty());
        // the server cannot be reached when the post goes out: the user is told it failed
        NotificationManager notices = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        ApiServer.stop();
        try {
            composer.findViewById(R.id.sharefeed_next_step).performClick();
            TestSupport.await("the failure notice", () -> shadowOf(notices).size() == 1);
        } finally {
            ApiServer.start();
        }

        // the following page lists it with its resend button
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FirstPageFragment firstPage = new FirstPageFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, firstPage).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        View page = firstPage.getChildFragmentManager().getFragments().get(0).getView();
        TestSupport.await("the unsent post", () -> page.findViewById(R.id.resend_iv) != null
                && page.findViewById(R.id.resend_iv).getVisibility() == View.VISIBLE);
        page.findViewById(R.id.resend_iv).performClick();
        TestSupport.await("the post started again", () -> ApiServer.store().first("pending_post", "user_id", "6") != null);
        ApiServer.awaitQuiet();
        // its photo stays on the server: it was kept without a local path, and no upload of it was tried and failed
        String hills = ApiServer.store().first("post", "title", "Hills").get("id").getAsString();
        assertNotEquals(Photo.State.SEND_FAILED,
                PhotoDao.queryPhotosByFeed(RuntimeEnvironment.getApplication(), hills).get(0).getState());
        // the unsent post kept its label, and it went out again with it
        JsonObject sent = ApiServer.store().first("pending_post", "user_id", "6").getAsJsonObject("post");
        assertEquals("30", sent.has("tag") ? sent.get("tag").getAsString() : null);
    }

    /** Opens the past posts from the picker of label 30 "Dawn" (ImageSelectionActivity's history tab) and picks the newest. */
    private static ShareFeedNewActivity newestPastPostInTheComposer() throws Exception {
        ApiServer.store().add("tag", json("{'id':'30','name':'Dawn','type':'hot_tag'}"));
        HistoryFeedActivity history = Robolectric.buildActivity(HistoryFeedActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), HistoryFeedActivity.class).putExtra("extra_from_label", true)
                        .putExtra("label_id", "30").putExtra("label_name", "Dawn").putExtra("label_type", "hot_tag"))
                .setup().get();
        RecyclerView grid = (RecyclerView) history.findViewById(R.id.recyclerview);
        TestSupport.await("the posts", () -> grid.getAdapter().getItemCount() == 3);
        RecyclerView.ViewHolder newest = grid.getAdapter().createViewHolder(grid, grid.getAdapter().getItemViewType(0));
        grid.getAdapter().bindViewHolder(newest, 0);
        ((GridItemView) newest.itemView).getThumbnail().performClick();
        return Robolectric.buildActivity(ShareFeedNewActivity.class,
                TestSupport.startedTo(history, ShareFeedNewActivity.class)).setup().get();
    }
}
