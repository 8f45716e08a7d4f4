package cn.dradaria.neoshare.feed.view;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;

import cn.dradaria.apiserver.ApiServer;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.credit.adapter.RecommendFeedAdapter;

import com.google.gson.JsonObject;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** A visitor's look-around feed: everyone's posts, newest first, as the API server holds them. */
@RunWith(RobolectricTestRunner.class)
public class LookAroundActivityTest {

    @Test
    public void aVisitorLooksAroundEveryonesPosts() throws Exception {
        ApiServer.start();
        ApiServer.store().clear();
        ApiServer.store().add("post", post("p-1", "20", "1500000000"));
        ApiServer.store().add("post", post("p-2", "30", "1500000100"));

        LookAroundActivity activity = Robolectric.buildActivity(LookAroundActivity.class).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.neo_recycler_view);
        RecommendFeedAdapter feeds = (RecommendFeedAdapter) list.getAdapter();
        long end = System.currentTimeMillis() + 10000;
        while (feeds.getDataListSize() < 2 && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }

        assertEquals(2, feeds.getDataListSize());
        assertEquals("p-2", feeds.getDataList().get(0).getFeedId());
    }

    private static JsonObject post(String id, String userId, String createTime) {
        JsonObject post = new JsonObject();
        post.addProperty("id", id);
        post.addProperty("user_id", userId);
        post.addProperty("create_time", createTime);
        return post;
    }
}
