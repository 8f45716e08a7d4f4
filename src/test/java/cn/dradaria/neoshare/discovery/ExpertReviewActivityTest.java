package cn.dradaria.neoshare.discovery;

import static cn.dradaria.neoshare.TestSupport.await;
import static cn.dradaria.neoshare.TestSupport.row;
import static cn.dradaria.neoshare.TestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import cn.dradaria.apiserver.ApiServer;
import cn.dradaria.apiserver.Store;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.feed.view.FeedDetailActivity;
import cn.dradaria.neoshare.share.ImageSelectionActivity;
import cn.dradaria.neoshare.share.ShareFeedNewActivity;

import com.google.gson.JsonObject;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The experts' review home: the experts in the head's pager and the works they reviewed, newest
 * first, eight a page, from the API server stand-in, reloaded from the first page on the news of new
 * reviews; a work opens with its review, and the title's contribute button goes on to the post editor.
 */
@RunWith(RobolectricTestRunner.class)
public class ExpertReviewActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Mia and Leo review Bob's posts; reviews of {@code count} posts, the last one Leo's. */
    private void expertsWithReviews(int count) {
        Store store = ApiServer.store();
        store.add("user", row("user_id", "20", "nickname", "Bob"));
        store.add("expert", row("expert_id", "7", "name", "Mia", "title", "Bird photographer"));
        store.add("expert", row("expert_id", "8", "name", "Leo", "title", "Street photographer"));
        for (int i = 1; i <= count; i++) {
            JsonObject post = store.add("post", row("user_id", "20", "create_time", "1000"));
            store.add("expert_review", row("expert_id", i == count ? "8" : "7",
                    "post_id", post.get("id").getAsString(), "comment", "Review " + i));
        }
    }

    @Before
    public void aSignedInUser() throws Exception {
        ApiServer.start();
        ApiServer.store().clear();
        ApiServer.store().add("session", row("token_id", "t-10", "user_id", "10"));
        User me = new User();
        me.setUserId("10");
        signIn(app, "t-10", me);
    }

    @Test
    public void theHomeShowsTheExpertsAndTheirWorksNewestFirstAndOpensAWorkWithItsReview() throws Exception {
        expertsWithReviews(2);
        final ExpertReviewActivity home = Robolectric.buildActivity(ExpertReviewActivity.class).setup().get();
        final ListView list = (ListView) home.findViewById(R.id.refresh_view);
        await("the reviewed works", () -> home.reviews.size() == 2);
        await("the experts", () -> home.expertPagerAdapter.getCount() == 2);
        assertEquals("Mia", home.expertList.get(0).getName());

        int position = list.getHeaderViewsCount();
        android.view.View row = list.getAdapter().getView(position, null, list);
        assertEquals("Leo", ((TextView) row.findViewById(R.id.expert_name)).getText().toString());
        assertEquals("Review 2", ((TextView) row.findViewById(R.id.expert_review_content)).getText().toString());
        row.performClick();
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(FeedDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("show_review", opened.getAction());
        assertEquals("Review 2", opened.getStringExtra("expert_preview"));
        assertEquals("Leo", ((Expert) opened.getParcelableExtra("expert")).getName());
    }

    @Test
    public void aFullPageOfEightLetsTheListLoadTheNextOne() throws Exception {
        expertsWithReviews(9);
        final ExpertReviewActivity home = Robolectric.buildActivity(ExpertReviewActivity.class).setup().get();
        await("the first page", () -> home.reviews.size() == 8);
        home.loadMore();
        await("the second page", () -> home.reviews.size() == 9);
        assertEquals("Review 1", home.reviews.get(8).getComment());
    }

    @Test
    public void theNewsOfNewReviewsReloadsTheFirstPageInPlaceOfThePagesShown() throws Exception {
        expertsWithReviews(9);
        ActivityController<ExpertReviewActivity> controller = Robolectric.buildActivity(ExpertReviewActivity.class).setup();
        final ExpertReviewActivity home = controller.get();
        await("the first page", () -> home.reviews.size() == 8);
        home.loadMore();
        await("the second page", () -> home.reviews.size() == 9);
        JsonObject post = ApiServer.store().add("post", row("user_id", "20", "create_time", "2000"));
        ApiServer.store().add("expert_review", row("expert_id", "7", "post_id", post.get("id").getAsString(),
                "comment", "Review 10"));

        controller.newIntent(new Intent("NEW_EXPERTS_OR_COMMENTS"));
        await("the newest first", () -> !home.reviews.isEmpty() && "Review 10".equals(home.reviews.get(0).getComment()));
        assertEquals(8, home.reviews.size());
    }

    @Test
    public void anAnswerWithAnErrorCodeShowsTheFailureWhileNoWorkIsShown() throws Exception {
        // a review by an expert the server doesn't know: the works' answer is an error code
        JsonObject post = ApiServer.store().add("post", row("user_id", "20", "create_time", "1000"));
        ApiServer.store().add("expert_review", row("expert_id", "9", "post_id", post.get("id").getAsString()));
        final ExpertReviewActivity home = Robolectric.buildActivity(ExpertReviewActivity.class).setup().get();
        await("the failure", () -> home.loadingView.getState() == cn.dradaria.neoshare.view.LoadingView.STATE_FAILED);
        assertTrue(home.reviews.isEmpty());
    }

    @Test
    public void contributingOpensThePublishPathForAUserAndHandsAVisitorsPicksToThePostEditor() throws Exception {
        expertsWithReviews(1);
        ExpertReviewActivity home = Robolectric.buildActivity(ExpertReviewActivity.class).setup().get();
        home.findViewById(R.id.opr_layout).performClick();
        assertEquals(ImageSelectionActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        cn.dradaria.neoshare.login.AccountPrefs.clearAccountInfo(app);
        home = Robolectric.buildActivity(ExpertReviewActivity.class).setup().get();
        home.findViewById(R.id.opr_layout).performClick();
        Intent picker = shadowOf(home).getNextStartedActivity();
        assertEquals("cn.dradaria.neoshare.share.NewMultiGetPicDialogActivity", picker.getComponent().getClassName());
        ArrayList<String> paths = new ArrayList<String>();
        paths.add("/sdcard/DCIM/one.jpg");
        shadowOf(home).receiveResult(picker, Activity.RESULT_OK, new Intent().putStringArrayListExtra("paths", paths));
        Intent editor = shadowOf(home).getNextStartedActivity();
        assertEquals(ShareFeedNewActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals("cn.dradaria.neoshare.contribute_riview", editor.getAction());
        assertTrue(editor.getBooleanExtra("FROM_THIRDPARTY", false));
        assertEquals(paths, editor.getStringArrayListExtra("paths"));
    }
}
