package cn.dradaria.neoshare.contest;

import static cn.dradaria.neoshare.TestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import cn.dradaria.apiserver.ApiServer;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.TestSupport;
import cn.dradaria.neoshare.contest.presenter.WaterfallContract;
import cn.dradaria.neoshare.contest.presenter.WaterfallPresenterImpl;
import cn.dradaria.neoshare.discovery.model.SimplePost;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.view.LikeView;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** A contest's page shows the contest that the server holds under the id it is opened with. */
@RunWith(RobolectricTestRunner.class)
public class ContestActivityTest {

    @Before
    public void signedInUserAndAContest() throws Exception {
        ApiServer.start();
        ApiServer.store().clear();
        JsonObject session = new JsonObject();
        session.addProperty("token_id", "t-10");
        session.addProperty("user_id", "10");
        ApiServer.store().add("session", session);
        Context context = RuntimeEnvironment.getApplication();
        User me = new User();
        me.setUserId("10");
        signIn(context, "t-10", me);
        JsonObject contest = new JsonObject();
        contest.addProperty("id", 41);
        contest.addProperty("name", "Autumn light");
        contest.addProperty("description", "Leaves and low sun");
        contest.addProperty("state", 1);
        ApiServer.store().add("contest", contest);
    }

    @After
    public void forgetTheTracker() throws Exception {
        cn.dradaria.neoshare.discovery.TrackerState.forget();
    }

    @Test
    public void thePageShowsTheContestItIsOpenedWith() throws Exception {
        Intent open = new Intent().putExtra("action_id", 41).putExtra("source", "contest_list");
        ContestActivity page = Robolectric.buildActivity(ContestActivity.class, open).setup().get();
        TextView name = (TextView) page.findViewById(R.id.contest_name);
        for (int i = 0; i < 1000 && name.getText().length() == 0; i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertEquals("Autumn light", name.getText().toString());
        assertEquals("Leaves and low sun",
                ((TextView) page.findViewById(R.id.tv_desc_content)).getText().toString());
    }
    @Test
    public void thePageCountsTheContestsWorks() throws Exception {
        ApiServer.store().first("contest", "id", "41").addProperty("total_post", 99);
        for (String id : new String[] {"701", "702"}) {
            ApiServer.store().add("contest_post", cn.dradaria.neoshare.TestSupport.row("id", id, "megagame_id", "41"));
        }
        ContestActivity page = Robolectric.buildActivity(ContestActivity.class,
                new Intent().putExtra("action_id", 41)).setup().get();
        TextView count = (TextView) page.findViewById(R.id.contest_count);
        cn.dradaria.neoshare.TestSupport.await("the contest", () -> count.getText().length() > 0);
        assertEquals(page.getString(R.string.circletopic_feed_count, "2"), count.getText().toString());
    }

    @Test
    public void aVisitorsTapOnAWorksHeartLeavesItUnliked() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AccountPrefs.clearAccountInfo(context);
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        JsonObject work = TestSupport.row("id", "701", "megagame_id", "41");
        work.add("user", TestSupport.row("id", "77", "nickname", "bo"));
        ApiServer.store().add("contest_post", work);
        ContestActivity page = Robolectric.buildActivity(ContestActivity.class,
                new Intent().putExtra("action_id", 41)).setup().get();
        View[] heart = new View[1];
        TestSupport.await("the work's heart", () -> page.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ContestWaterfallFragment && f.getView() != null)
                .anyMatch(f -> (heart[0] = f.getView().findViewById(R.id.like_img)) != null));
        heart[0].performClick();
        assertFalse(((LikeView) heart[0]).isLiked());
    }

    @Test
    public void aFirstPageAnsweredAfterTheNextPageWasAskedForStillComesAsTheFirstPage() throws Exception {
        ApiServer.store().add("contest_post", TestSupport.row("id", "701", "megagame_id", "41"));
        List<String> answered = new ArrayList<>();
        Bundle args = new Bundle();
        args.putInt("tagId", 41);
        WaterfallContract.WaterfallPresenter presenter = new WaterfallPresenterImpl(RuntimeEnvironment.getApplication(),
                new WaterfallContract.WaterfallView() {
                    public void setPresenter(WaterfallContract.WaterfallPresenter presenter) {}
                    public boolean isAttached() { return true; }
                    public void onPostsLoaded(List<SimplePost> posts, String requestCode) { answered.add(requestCode); }
                    public void onRequestError(String errorCode, String requestCode) { answered.add("failed " + requestCode); }
                    public void onPostDeleted(String feedId) {}
                }, args);
        presenter.loadPosts("grid_refresh");
        presenter.loadPosts("grid_load_more");
        TestSupport.await("both answers", () -> answered.size() == 2);
        Collections.sort(answered);
        assertEquals(Arrays.asList("grid_load_more", "grid_refresh"), answered);
    }
}
