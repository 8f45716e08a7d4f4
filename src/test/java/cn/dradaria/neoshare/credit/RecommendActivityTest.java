package cn.dradaria.neoshare.credit;

import static cn.dradaria.neoshare.TestSupport.row;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;

import cn.dradaria.apiserver.ApiServer;
import cn.dradaria.apiserver.Store;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.TestSupport;
import cn.dradaria.neoshare.credit.adapter.RecommendFeedAdapter;
import cn.dradaria.neoshare.credit.view.NewFeedFragment;
import cn.dradaria.neoshare.credit.view.PrettyFeedFragment;
import cn.dradaria.neoshare.credit.view.RecommendActivity;
import cn.dradaria.neoshare.feed.model.Feed;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The recommendation screen (opened from the medal page and the likes page): its new posts, newest
 * first, and the chosen posts (the label that the screen names), in the order they were chosen.
 */
@RunWith(RobolectricTestRunner.class)
public class RecommendActivityTest {

    /** XApplication's start makes the upgrade manager, a process-wide singleton: later tests make their own. */
    @After
    public void forgetTheUpgradeManager() throws Exception {
        java.lang.reflect.Field instance =
                cn.dradaria.upgrade.api.NubiaUpgradeManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void theNewAndTheChosenPostsAreListed() throws Exception {
        ApiServer.start();
        Store store = ApiServer.store();
        store.clear();
        store.add("post", post("1", "a quiet lake"));
        store.add("post", post("2", "the old bridge"));
        store.add("post", post("3", "market morning"));
        // chosen: the bridge, then the lake
        store.add("tag_post", row("tag_id", "5694", "post_id", "2"));
        store.add("tag_post", row("tag_id", "5694", "post_id", "1"));

        RecommendActivity.start(RuntimeEnvironment.getApplication(), 1);
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        RecommendActivity screen = Robolectric.buildActivity(RecommendActivity.class, opened).setup().get();
        ViewPager pager = (ViewPager) screen.findViewById(R.id.view_pager);
        assertEquals(1, pager.getCurrentItem());
        ShadowLooper.idleMainLooper();

        PrettyFeedFragment chosen = page(screen, PrettyFeedFragment.class);
        RecyclerView chosenList = (RecyclerView) chosen.getView().findViewById(R.id.neo_recycler_view);
        assertEquals(java.util.Arrays.asList("1", "2"), ids(awaitFeeds(chosenList, 2)));
        chosenList.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(5000, android.view.View.MeasureSpec.EXACTLY));
        chosenList.layout(0, 0, 1080, 5000);
        // the cards show their authors
        assertEquals("user 20", ((android.widget.TextView) chosenList.findViewById(R.id.username_tv)).getText().toString());
        NewFeedFragment latest = page(screen, NewFeedFragment.class);
        assertEquals(java.util.Arrays.asList("3", "2", "1"), ids(awaitFeeds(latest.getView().findViewById(R.id.neo_recycler_view), 3)));
    }

    @Test
    public void followingAPostsAuthorElsewhereMarksTheirCardsOnBothPages() throws Exception {
        ApiServer.start();
        Store store = ApiServer.store();
        store.clear();
        store.add("post", post("1", "a quiet lake"));
        store.add("tag_post", row("tag_id", "5694", "post_id", "1"));

        RecommendActivity screen = Robolectric.buildActivity(RecommendActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ((ViewPager) screen.findViewById(R.id.view_pager)).setCurrentItem(1, false);
        ShadowLooper.idleMainLooper();
        List<Feed> latest = awaitFeeds(page(screen, NewFeedFragment.class).getView().findViewById(R.id.neo_recycler_view), 1);
        List<Feed> chosen = awaitFeeds(page(screen, PrettyFeedFragment.class).getView().findViewById(R.id.neo_recycler_view), 1);

        cn.dradaria.neoshare.utils.FollowersBroadcaster.sendFollowersUpdate("20", true);
        ShadowLooper.idleMainLooper();

        assertEquals("1", latest.get(0).getUser().getRelation());
        assertEquals("1", chosen.get(0).getUser().getRelation());
    }

    /** The pager's page of this class (the pager keeps the chosen page and the one beside it). */
    private static <T> T page(RecommendActivity screen, Class<T> type) {
        for (android.support.v4.app.Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    private static List<Feed> awaitFeeds(android.view.View list, int count) throws Exception {
        RecommendFeedAdapter adapter = (RecommendFeedAdapter) ((RecyclerView) list).getAdapter();
        TestSupport.await(count + " posts", () -> adapter.getItems() != null && adapter.getItems().size() >= count);
        return adapter.getItems();
    }

    private static List<String> ids(List<Feed> feeds) {
        List<String> ids = new ArrayList<>();
        for (Feed feed : feeds) {
            ids.add(feed.getId());
        }
        return ids;
    }

    private static JsonObject post(String id, String text) {
        JsonObject post = row("id", id, "user_id", "20", "create_time", "1500000000", "tags", text);
        post.add("user", row("user_id", "20", "nickname", "user 20"));
        return post;
    }

}
