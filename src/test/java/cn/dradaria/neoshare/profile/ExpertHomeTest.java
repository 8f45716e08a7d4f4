package cn.dradaria.neoshare.profile;

import static cn.dradaria.neoshare.TestSupport.await;
import static cn.dradaria.neoshare.TestSupport.row;
import static cn.dradaria.neoshare.TestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import cn.dradaria.apiserver.ApiServer;
import cn.dradaria.apiserver.Store;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.discovery.Expert;
import cn.dradaria.neoshare.discovery.ExpertReview;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.feed.view.FeedDetailActivity;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshListView;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An expert's home and homepage, opened as their callers open them (the expert's id, or the expert
 * itself), on the expert and the reviews that the API server stand-in holds.
 */
@RunWith(RobolectricTestRunner.class)
public class ExpertHomeTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private JsonObject post;

    /** Mia (expert 7) reviewed Bob's post; Ann is signed in. */
    @Before
    public void anExpertWithAReview() throws Exception {
        ApiServer.start();
        Store store = ApiServer.store();
        store.clear();
        store.add("session", row("token_id", "t-10", "user_id", "10"));
        store.add("user", row("user_id", "10", "nickname", "Ann"));
        store.add("user", row("user_id", "20", "nickname", "Bob", "name", "bob"));
        store.add("expert", row("expert_id", "7", "name", "Mia", "title", "Bird photographer",
                "introduction", "Thirty years in the marshes"));
        post = store.add("post", row("user_id", "20", "create_time", "1000"));
        store.add("expert_review", row("expert_id", "7", "post_id", post.get("id").getAsString(), "comment", "Fine light"));
        User me = new User();
        me.setUserId("10");
        signIn(app, "t-10", me);
    }

    @Test
    public void theExpertsHomeShowsTheExpertAndOpensAReviewedPostWithTheReview() throws Exception {
        final ExpertHomeActivity home = Robolectric.buildActivity(ExpertHomeActivity.class,
                new Intent(app, ExpertHomeActivity.class).putExtra("expert_id", 7)).setup().get();
        final ListView reviews = (ListView) home.findViewById(R.id.expert_remark_work_list_view);
        await("the reviews", () -> reviews.getAdapter().getCount() - reviews.getHeaderViewsCount()
                - reviews.getFooterViewsCount() == 1);
        await("the expert", () -> "Mia".equals(((TextView) home.findViewById(R.id.name)).getText().toString()));
        assertEquals("Bird photographer", ((TextView) home.findViewById(R.id.thesis)).getText().toString());

        int position = reviews.getHeaderViewsCount();
        assertEquals(home.getString(R.string.authorname, "Bob"), ((TextView) reviews.getAdapter()
                .getView(position, null, reviews).findViewById(R.id.author_name)).getText().toString());
        reviews.performItemClick(reviews.getAdapter().getView(position, null, reviews), position, position);
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(FeedDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("show_review", opened.getAction());
        assertEquals(post.get("id").getAsString(), opened.getStringExtra("feed_id"));
        assertEquals("Fine light", opened.getStringExtra("expert_preview"));
    }

    @Test
    public void theExpertsHomeLoadsTheNextPageOfReviewsAtTheEndOfTheList() throws Exception {
        for (int i = 2; i <= 9; i++) {
            ApiServer.store().add("expert_review", row("expert_id", "7", "post_id", post.get("id").getAsString(),
                    "comment", "Review " + i));
        }
        ExpertHomeActivity home = Robolectric.buildActivity(ExpertHomeActivity.class,
                new Intent(app, ExpertHomeActivity.class).putExtra("expert_id", 7)).setup().get();
        ((TextView) ((android.view.ViewGroup) home.findViewById(R.id.expert_tabs)).getChildAt(1)).performClick();
        final PullToRefreshListView reviews = (PullToRefreshListView) home.findViewById(R.id.expert_remark_work_list_view);
        final android.widget.ListAdapter rows = reviews.getAdapter();
        await("the first page", () -> rows.getCount() - reviews.getHeaderViewsCount() - reviews.getFooterViewsCount() == 8);
        // the list is scrolled to its end and stops there, again if the reload that the first pull starts puts back
        // the first page
        await("the second page", () -> {
            if (rows.getCount() - reviews.getHeaderViewsCount() - reviews.getFooterViewsCount() == 9) {
                return true;
            }
            reviews.onScrollStateChanged(reviews, android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            reviews.setSelection(rows.getCount() - 1);
            return false;
        });
        assertEquals("Fine light", ((ExpertReview) rows.getItem(rows.getCount() - reviews.getFooterViewsCount() - 1)).getComment());
    }

    @Test
    public void theExpertsHomepageShowsTheIntroductionAndTheReviewsPages() throws Exception {
        Expert mia = new Expert();
        mia.setId(7);
        final ExpertHomePageActivity page = Robolectric.buildActivity(ExpertHomePageActivity.class,
                new Intent(app, ExpertHomePageActivity.class).putExtra("expert", mia)).setup().get();
        await("the expert", () -> "Mia".equals(((TextView) page.findViewById(R.id.name)).getText().toString()));
        SummaryFragment summary = (SummaryFragment) page.getSupportFragmentManager().getFragments().get(0);
        await("the introduction", () -> "Thirty years in the marshes".equals(
                ((TextView) ((android.view.ViewGroup) summary.getScrollableView()).getChildAt(0)).getText().toString()));
        ReviewsFragment reviews = (ReviewsFragment) page.getSupportFragmentManager().getFragments().get(1);
        final ListView list = (ListView) reviews.getScrollableView();
        await("the reviews", () -> list.getAdapter().getCount() == 1);
        assertEquals("Fine light", ((TextView) list.getAdapter().getView(0, null, list)
                .findViewById(R.id.review_expert_comment)).getText().toString());
        assertEquals(page.getString(R.string.authorname, "Bob"), ((TextView) list.getAdapter().getView(0, null, list)
                .findViewById(R.id.author_name)).getText().toString());
    }
}
