package cn.dradaria.neoshare.contest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.dradaria.apiserver.ApiServer;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.TestSupport;
import cn.dradaria.neoshare.view.LoadingView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** An award's page lists the award-winning post's photos between its head and its tail. */
@RunWith(RobolectricTestRunner.class)
public class ContestAwardDetailActivityTest {

    @Before
    public void serverHoldsAnAwardWinningPost() throws Exception {
        ApiServer.start();
        ApiServer.store().clear();
        JsonArray photos = new JsonArray();
        for (int i = 1; i <= 2; i++) {
            JsonObject photo = new JsonObject();
            photo.addProperty("id", "p" + i);
            photo.addProperty("cover_thumbnail_url", "http://img.test/p" + i + ".jpg");
            photos.add(photo);
        }
        JsonObject post = new JsonObject();
        post.addProperty("id", "501");
        post.addProperty("obj_name", "Autumn light");
        post.addProperty("review_comment", "Warm and quiet");
        post.add("postDetails", photos);
        ApiServer.store().add("award_post", post);
    }

    @After
    public void forgetTheTracker() throws Exception {
        cn.dradaria.neoshare.discovery.TrackerState.forget();
    }

    @Test
    public void theAwardListsThePostsPhotosAndTheJudgesRemark() throws Exception {
        Intent open = new Intent().putExtra("award_feed_id", 501).putExtra("award_type", 1)
                .putExtra("award_object_id", 41);
        ContestAwardDetailActivity award = Robolectric.buildActivity(ContestAwardDetailActivity.class, open)
                .setup().get();
        RecyclerView list = (RecyclerView) award.findViewById(R.id.recycler_view);
        for (int i = 0; i < 1000 && list.getAdapter().getItemCount() == 0; i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertEquals(4, list.getAdapter().getItemCount());
        // its tail shows the judges' remark
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder tail = adapter.createViewHolder(list, adapter.getItemViewType(3));
        adapter.bindViewHolder(tail, 3);
        TextView remark = (TextView) tail.itemView.findViewById(R.id.award_remark);
        assertTrue(remark.getText().toString().contains("Warm and quiet"));
    }

    @Test
    public void anAwardThatCannotBeFetchedSaysTheNetworkFailed() throws Exception {
        Intent open = new Intent().putExtra("award_feed_id", 501).putExtra("award_type", 1)
                .putExtra("award_object_id", 41);
        ApiServer.stop();
        try {
            ContestAwardDetailActivity award = Robolectric.buildActivity(ContestAwardDetailActivity.class, open)
                    .setup().get();
            LoadingView failure = (LoadingView) award.findViewById(R.id.error_text);
            TestSupport.await("the failure", () -> failure.getState() == LoadingView.STATE_FAILED);
            TextView tip = (TextView) ((ViewGroup) failure.getChildAt(0)).getChildAt(2);
            assertEquals(award.getString(R.string.network_error), tip.getText().toString());
        } finally {
            ApiServer.start();
        }
    }
}
