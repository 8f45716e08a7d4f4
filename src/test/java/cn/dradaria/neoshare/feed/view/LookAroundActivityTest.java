package cn.dradaria.neoshare.feed.view;

import static cn.dradaria.neoshare.TestSupport.await;
import static cn.dradaria.neoshare.TestSupport.pull;
import static cn.dradaria.neoshare.TestSupport.row;
import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;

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

    @Test
    public void aPullAfterAFurtherPageShowsTheNewestPostsAgain() throws Exception {
        ApiServer.start();
        ApiServer.store().clear();
        for (int i = 1; i <= 11; i++) {
            ApiServer.store().add("post", row("id", String.valueOf(i), "user_id", "20", "create_time", String.valueOf(1500000000 + i)));
        }

        LookAroundActivity activity = Robolectric.buildActivity(LookAroundActivity.class).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.neo_recycler_view);
        RecommendFeedAdapter feeds = (RecommendFeedAdapter) list.getAdapter();
        await("the first page", () -> feeds.getDataListSize() == 10);
        LookAroundFragment page = (LookAroundFragment) activity.getSupportFragmentManager().getFragments().get(0);
        page.onLoadMore();
        await("the further page", () -> feeds.getDataListSize() == 11);

        View refresh = activity.findViewById(R.id.pull_refresh_layout);
        refresh.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        refresh.layout(0, 0, 1080, 1920);
        pull(refresh);
        await("the newest posts again", () -> feeds.getDataListSize() == 10);
        assertEquals("11", feeds.getDataList().get(0).getFeedId());
    }
}
