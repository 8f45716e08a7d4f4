package cn.dradaria.neoshare.contest;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import cn.dradaria.apiserver.ApiServer;
import cn.dradaria.apiserver.Store;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.TestSupport;
import cn.dradaria.neoshare.contest.adapter.ContestAwardsAdapter;
import cn.dradaria.neoshare.contest.model.InnerGroup;
import cn.dradaria.neoshare.discovery.label.NeoAwardsPhotosActivity;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.login.AccountPrefs;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * A contest's vote and awards tabs: the works put to the vote with their votes, a vote counted
 * until the user's votes for a work reach the contest's limit, and the award-winning posts of an
 * awarded contest, as the API server holds them.
 */
@RunWith(RobolectricTestRunner.class)
public class ContestVoteAndAwardsTest {

    private Store store;

    @Before
    public void signedInUser() throws Exception {
        ApiServer.start();
        store = ApiServer.store();
        store.clear();
        store.add("session", TestSupport.row("token_id", "t-10", "user_id", "10", "access_key", "k-10"));
        User me = new User();
        me.setUserId("10");
        TestSupport.signIn(RuntimeEnvironment.getApplication(), "t-10", me);
        AccountPrefs.setKeys("k-10", "s-10");
    }

    @After
    public void forgetTheTracker() throws Exception {
        cn.dradaria.neoshare.discovery.TrackerState.forget();
    }

    private JsonObject contest(int state) {
        JsonObject contest = TestSupport.row("name", "Autumn light");
        contest.addProperty("id", 41);
        contest.addProperty("state", state);
        return store.add("contest", contest);
    }

    private static RecyclerView.Adapter<?> listOf(ContestActivity page) {
        RecyclerView list = (RecyclerView) page.findViewById(R.id.neo_more_recycler);
        return list == null ? null : TestSupport.innerAdapter(list.getAdapter());
    }

    /** The text of the next toast (the app's toasts hold their text in a view of their own). */
    private static String nextToast(int shown) throws Exception {
        TestSupport.await("a toast", () -> ShadowToast.shownToastCount() > shown);
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message)).getText().toString();
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static void pressVote(ContestActivity page, RecyclerView.Adapter adapter, int position) {
        RecyclerView list = (RecyclerView) page.findViewById(R.id.neo_more_recycler);
        RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(row, position);
        row.itemView.findViewById(R.id.vote_btn).performClick();
    }

    private static JsonObject entry(String id, String author) {
        JsonObject entry = TestSupport.row("id", id, "tag_id", "41", "vote_group_id", "0");
        entry.add("user", TestSupport.row("user_id", author, "nickname", "Entrant " + author));
        return entry;
    }

    @Test
    public void aVoteCountsUntilTheUsersVotesForTheWorkReachTheLimit() throws Exception {
        JsonObject contest = contest(1);
        contest.addProperty("is_vote", 1);
        JsonObject vote = new JsonObject();
        vote.addProperty("begin_time", System.currentTimeMillis() - 3600000L);
        vote.addProperty("end_time", System.currentTimeMillis() + 3600000L);
        vote.addProperty("vote_limit", 2);
        contest.add("vote_detail", vote);
        store.add("vote_entry", entry("801", "21"));
        store.add("vote_entry", entry("802", "22"));
        store.add("vote", TestSupport.row("tag_id", "41", "photo_id", "801", "user_id", "11"));

        ContestActivity page = Robolectric.buildActivity(ContestActivity.class,
                new Intent().putExtra("action_id", 41)).setup().get();
        TestSupport.await("the works to vote for", () -> listOf(page) != null && listOf(page).getItemCount() == 1 + 2);
        RecyclerView.Adapter<?> votes = listOf(page);

        int shown = ShadowToast.shownToastCount();
        pressVote(page, votes, 1);
        assertEquals(page.getString(R.string.vote_succ_reminder), nextToast(shown));
        assertEquals(1, store.where("vote", "user_id", "10").size());

        shown = ShadowToast.shownToastCount();
        pressVote(page, votes, 1);
        assertEquals(page.getString(R.string.vote_succ_reminder_last_time), nextToast(shown));
        assertEquals(2, store.where("vote", "user_id", "10").size());
        assertEquals(3, store.where("vote", "photo_id", "801").size());

        RecyclerView list = (RecyclerView) page.findViewById(R.id.neo_more_recycler);
        RecyclerView.ViewHolder row = votes.createViewHolder(list, votes.getItemViewType(1));
        bind(votes, row, 1);
        assertEquals(page.getString(R.string.has_vote),
                ((TextView) row.itemView.findViewById(R.id.vote_btn)).getText().toString());
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static void bind(RecyclerView.Adapter adapter, RecyclerView.ViewHolder row, int position) {
        adapter.bindViewHolder(row, position);
    }

    @Test
    public void anAwardedContestListsItsAwardWinningPosts() throws Exception {
        contest(3);
        store.add("award_post", TestSupport.row("id", "901", "tag_id", "41", "prize_level", "First prize"));
        store.add("award_post", TestSupport.row("id", "902", "tag_id", "41", "prize_level", "Second prize"));
        store.add("award_post", TestSupport.row("id", "903", "tag_id", "42", "prize_level", "First prize"));

        ContestActivity page = Robolectric.buildActivity(ContestActivity.class,
                new Intent().putExtra("action_id", 41)).setup().get();
        TestSupport.await("the award-winning posts", () -> listOf(page) instanceof ContestAwardsAdapter
                && ((ContestAwardsAdapter) listOf(page)).getAwardCount() > 0);
        assertEquals(2, ((ContestAwardsAdapter) listOf(page)).getAwardCount());
    }

    @Test
    public void theAwardsScreenListsTheContestsAwardWinningPosts() throws Exception {
        contest(3);
        store.add("award_post", TestSupport.row("id", "901", "tag_id", "41", "prize_level", "First prize"));
        store.add("award_post", TestSupport.row("id", "903", "tag_id", "42", "prize_level", "First prize"));

        NeoAwardsPhotosActivity awards = Robolectric.buildActivity(NeoAwardsPhotosActivity.class,
                new Intent().putExtra("action_id", 41).putExtra("action_name", "Autumn light")).setup().get();
        RecyclerView list = (RecyclerView) awards.findViewById(R.id.neo_more_recycler);
        ContestAwardsAdapter posts = (ContestAwardsAdapter) TestSupport.innerAdapter(list.getAdapter());
        TestSupport.await("the award-winning posts", () -> posts.getAwardCount() > 0);
        assertEquals(1, posts.getAwardCount());
    }

    @Test
    public void eachGroupTabOfTheAwardsScreenListsItsGroupsAwards() throws Exception {
        contest(3);
        store.add("award_post", TestSupport.row("id", "901", "tag_id", "41", "inner_group_id", "1"));
        store.add("award_post", TestSupport.row("id", "902", "tag_id", "41", "inner_group_id", "1"));
        store.add("award_post", TestSupport.row("id", "903", "tag_id", "41", "inner_group_id", "2"));
        java.util.ArrayList<InnerGroup> groups = new java.util.ArrayList<>();
        for (int id = 1; id <= 2; id++) {
            InnerGroup group = new InnerGroup();
            group.setId(id);
            group.setName("Group " + id);
            groups.add(group);
        }

        NeoAwardsPhotosActivity awards = Robolectric.buildActivity(NeoAwardsPhotosActivity.class,
                new Intent().putExtra("action_id", 41).putExtra("type", "external_activity")
                        .putParcelableArrayListExtra("contest_innergroup", groups)).setup().get();
        ContestAwardsAdapter first = awardsOfPage(awards, 0);
        ContestAwardsAdapter second = awardsOfPage(awards, 1);
        TestSupport.await("the groups' award-winning posts", () -> first.getAwardCount() > 0 && second.getAwardCount() > 0);
        assertEquals(2, first.getAwardCount());
        assertEquals(1, second.getAwardCount());
    }

    @Test
    public void theAwardsScreenTurnedOnItsSideShowsTheGroupsAwards() throws Exception {
        contest(3);
        store.add("award_post", TestSupport.row("id", "901", "tag_id", "41", "inner_group_id", "1"));
        InnerGroup group = new InnerGroup();
        group.setId(1);
        group.setName("Group 1");
        java.util.ArrayList<InnerGroup> groups = new java.util.ArrayList<>(java.util.Collections.singletonList(group));
        org.robolectric.android.controller.ActivityController<NeoAwardsPhotosActivity> screen = Robolectric.buildActivity(
                NeoAwardsPhotosActivity.class, new Intent().putExtra("action_id", 41).putExtra("type", "external_activity")
                        .putParcelableArrayListExtra("contest_innergroup", groups)).setup();
        screen.recreate();
        RecyclerView list = (RecyclerView) screen.get().findViewById(R.id.neo_more_recycler);
        ContestAwardsAdapter shown = (ContestAwardsAdapter) TestSupport.innerAdapter(list.getAdapter());
        TestSupport.await("the group's award-winning post", () -> shown.getAwardCount() > 0);
        assertEquals(1, shown.getAwardCount());
    }

    private static ContestAwardsAdapter awardsOfPage(NeoAwardsPhotosActivity awards, int page) {
        android.support.v4.app.Fragment tab = awards.getSupportFragmentManager().findFragmentById(R.id.main_frame)
                .getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + page);
        RecyclerView list = (RecyclerView) tab.getView().findViewById(R.id.neo_more_recycler);
        return (ContestAwardsAdapter) TestSupport.innerAdapter(list.getAdapter());
    }
}

