package cn.dradaria.neoshare.photocontest;

import static cn.dradaria.neoshare.TestSupport.await;
import static cn.dradaria.neoshare.TestSupport.row;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;

import cn.dradaria.apiserver.ApiServer;
import cn.dradaria.apiserver.Store;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.discovery.model.SimplePost;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.login.model.AccessInfo;
import cn.dradaria.neoshare.login.model.AccountInfo;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.adapter.FeedAdapter;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshForVPListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The photo contest page: the contest's head (its description, awards and works count, a tab per
 * group) over the works of the chosen group, as the API server holds them. The page renews the
 * session first when the user's Weibo or QQ login token has expired (LoginHelper.isTokenExpired).
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoContestActivityTest {

    private Store store;

    @Before
    public void contestWithTwoGroups() throws Exception {
        ApiServer.start();
        store = ApiServer.store();
        store.clear();
        JsonObject contest = new JsonObject();
        contest.addProperty("id", 7);
        contest.addProperty("name", "Autumn");
        contest.addProperty("description", "Leaves and light");
        contest.addProperty("award_description", "A camera");
        contest.addProperty("state", 1);
        contest.addProperty("total_post", 3);
        JsonArray groups = new JsonArray();
        groups.add(group(5, "Portraits"));
        groups.add(group(6, "Streets"));
        contest.add("group", groups);
        store.add("contest", contest);
        store.add("contest_post", post(101, 5));
        store.add("contest_post", post(102, 6));
        store.add("contest_post", post(103, 5));
    }

    private static JsonObject group(int id, String name) {
        JsonObject group = new JsonObject();
        group.addProperty("id", id);
        group.addProperty("name", name);
        return group;
    }

    private static JsonObject post(int id, int group) {
        JsonObject post = new JsonObject();
        post.addProperty("id", id);
        post.addProperty("megagame_id", 7);
        post.addProperty("group_id", group);
        post.addProperty("cover", "http://127.0.0.1/p" + id + ".jpg");
        post.addProperty("type", 1);
        return post;
    }

    /** A user signed in with the app's own account, or through Weibo when a token expiry is given. */
    private static void signIn(Long weiboExpiry) {
        ApiServer.store().add("session", row("token_id", "t-10", "user_id", "10"));
        User me = new User();
        me.setUserId("10");
        AccountInfo account = new AccountInfo();
        account.setTokenId("t-10");
        account.setUser(me);
        if (weiboExpiry != null) {
            AccessInfo weibo = new AccessInfo();
            weibo.setType("sina_weibo");
            weibo.setOpenid("w-10");
            weibo.setAccessToken("weibo-token");
            weibo.setExpireIn(weiboExpiry);
            account.setAccessInfo(weibo);
        }
        AccountPrefs.saveAccountInfo(RuntimeEnvironment.getApplication(), account);
        AccountPrefs.applyLoginState(account);
    }


    @Test
    public void thePageShowsTheContestAndTheFirstGroupsWorks() throws Exception {
        signIn(null);
        Intent intent = new Intent().putExtra("action_id", 7).putExtra("action_name", "Autumn");
        final PhotoContestActivity page = Robolectric.buildActivity(PhotoContestActivity.class, intent).setup().get();
        await(() -> "Leaves and light".equals(((TextView) page.findViewById(R.id.description)).getText().toString()));
        assertEquals("A camera", ((TextView) page.findViewById(R.id.awards_description)).getText().toString());
        assertEquals(View.VISIBLE, page.findViewById(R.id.join_activity_bottom).getVisibility());

        final ViewPager pager = (ViewPager) page.findViewById(R.id.vp_viewPager);
        await(() -> pager.getAdapter().getCount() == 2);
        final FeedAdapter works = (FeedAdapter) ((HeaderViewListAdapter) ((PullToRefreshForVPListView) pager.getChildAt(0))
                .getAdapter()).getWrappedAdapter();
        await(() -> works.getDataSize() == 2);
        assertEquals(101, ((SimplePost) works.getData().get(0)).getPostId());
        assertEquals(103, ((SimplePost) works.getData().get(1)).getPostId());
    }

    @Test
    public void theOfficialActivitiesScreenHostsTheSameContestPage() throws Exception {
        signIn(null);
        Intent intent = new Intent().putExtra("action_id", 7);
        final OfficalActivitiesActivity page = Robolectric.buildActivity(OfficalActivitiesActivity.class, intent)
                .setup().get();
        await(() -> "Leaves and light".equals(((TextView) page.findViewById(R.id.description)).getText().toString()));
        assertEquals("A camera", ((TextView) page.findViewById(R.id.awards_description)).getText().toString());
    }

    @Test
    public void anAwardedContestsPrizeButtonOpensItsAwardsByGroup() throws Exception {
        signIn(null);
        store.first("contest", "id", "7").addProperty("state", 3);
        store.add("award_post", row("id", "901", "tag_id", "7", "prize_level", "First prize"));
        Intent intent = new Intent().putExtra("action_id", 7).putExtra("action_name", "Autumn");
        final PhotoContestActivity page = Robolectric.buildActivity(PhotoContestActivity.class, intent).setup().get();
        await(() -> "Leaves and light".equals(((TextView) page.findViewById(R.id.description)).getText().toString()));

        page.findViewById(R.id.prize_photo).performClick();
        Intent awards = org.robolectric.Shadows.shadowOf(page).getNextStartedActivity();
        assertEquals(cn.dradaria.neoshare.discovery.label.NeoAwardsPhotosActivity.class.getName(),
                awards.getComponent().getClassName());
        android.app.Activity screen = Robolectric.buildActivity(
                cn.dradaria.neoshare.discovery.label.NeoAwardsPhotosActivity.class, awards).setup().get();
        final ViewPager groups = (ViewPager) screen.findViewById(R.id.view_pager);
        await(() -> groups.getAdapter() != null && groups.getAdapter().getCount() == 2);
        assertEquals("Portraits", groups.getAdapter().getPageTitle(0).toString());
        assertEquals("Streets", groups.getAdapter().getPageTitle(1).toString());
    }

    @Test
    public void moreThanFourGroupsScrollInTheFloatBar() throws Exception {
        signIn(null);
        JsonArray groups = store.first("contest", "id", "7").getAsJsonArray("group");
        groups.add(group(8, "Night"));
        groups.add(group(9, "Sea"));
        groups.add(group(10, "Snow"));
        Intent intent = new Intent().putExtra("action_id", 7).putExtra("action_name", "Autumn");
        final PhotoContestActivity page = Robolectric.buildActivity(PhotoContestActivity.class, intent).setup().get();
        await(() -> page.findViewById(R.id.group_root) != null);
        assertEquals(5, ((android.view.ViewGroup) page.findViewById(R.id.group_root)).getChildCount());
    }

    @Test
    public void anExpiredWeiboLoginThatCannotBeRenewedShowsTheRetryPage() throws Exception {
        signIn(System.currentTimeMillis() - 1000L);
        Intent intent = new Intent().putExtra("action_id", 7);
        final PhotoContestActivity page = Robolectric.buildActivity(PhotoContestActivity.class, intent).setup().get();
        final LoadingView retry = (LoadingView) page.findViewById(R.id.full_loading_view);
        await(() -> retry.getState() == LoadingView.STATE_FAILED);
        assertEquals("", ((TextView) page.findViewById(R.id.description)).getText().toString());
    }
}
