package cn.dradaria.neoshare.feed.view;

import static cn.dradaria.neoshare.TestSupport.await;
import static cn.dradaria.neoshare.TestSupport.row;
import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;

import cn.dradaria.apiserver.ApiServer;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.credit.adapter.RecommendFeedAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A visitor's look-around feed: everyone's posts, newest first, as the API server holds them. */
@RunWith(RobolectricTestRunner.class)
public class LookAroundActivityTest {

    @Test
    public void aVisitorLooksAroundEveryonesPosts() throws Exception {
        ApiServer.start();
        ApiServer.store().clear();
        ApiServer.store().add("post", row("id", "p-1", "user_id", "20", "create_time", "1500000000"));
        ApiServer.store().add("post", row("id", "p-2", "user_id", "30", "create_time", "1500000100"));

        LookAroundActivity activity = Robolectric.buildActivity(LookAroundActivity.class).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.neo_recycler_view);
        RecommendFeedAdapter feeds = (RecommendFeedAdapter) list.getAdapter();
        await("the posts", () -> feeds.getDataListSize() == 2);
        assertEquals("p-2", feeds.getDataList().get(0).getFeedId());
    }
}
