package cn.dradaria.neoshare.discovery.label;

import static cn.dradaria.neoshare.TestSupport.await;
import static cn.dradaria.neoshare.TestSupport.row;
import static cn.dradaria.neoshare.TestSupport.signIn;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;

import cn.dradaria.apiserver.ApiServer;
import cn.dradaria.apiserver.Store;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.discovery.adapter.VerticalWaterFeedsAdapter;
import cn.dradaria.neoshare.discovery.model.NeoLabel;
import cn.dradaria.neoshare.feed.model.User;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A label's two pages: its posts, the most liked first, and the newest first. */
@RunWith(RobolectricTestRunner.class)
public class LabelPostsTest {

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

    @Test
    public void theHotPageListsTheMostLikedFirstAndTheNewPageTheNewest() throws Exception {
        NeoLabel listed = new NeoLabel();
        listed.setId(9);
        listed.setName("snowfall");
        listed.setType("normal");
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
}
