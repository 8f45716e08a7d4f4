package cn.dradaria.neoshare.contest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static cn.dradaria.neoshare.TestSupport.await;
import static cn.dradaria.neoshare.TestSupport.row;

import android.content.Intent;
import android.widget.TextView;

import cn.dradaria.apiserver.ApiServer;
import cn.dradaria.apiserver.Store;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.login.model.AccessInfo;
import cn.dradaria.neoshare.login.model.AccountInfo;
import cn.dradaria.neoshare.photocontest.PhotoContestActivity;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Joining a contest, as the API server stand-in answers it: the posting qualification (a work per
 * user and group at most, here) and the renewal of a signed-in user's token that the photo contest
 * page asks for before it loads.
 */
@RunWith(RobolectricTestRunner.class)
public class ContestQualificationTest {

    private Store store;

    /** Ann (10) is signed in with the app's own account; contest 41 takes one work a user. */
    @Before
    public void signedInUserAndAContest() throws Exception {
        ApiServer.start();
        store = ApiServer.store();
        store.clear();
        store.add("session", row("token_id", "t-10", "access_key", "k-10", "user_id", "10"));
        User me = new User();
        me.setUserId("10");
        AccountInfo account = new AccountInfo();
        account.setTokenId("t-10");
        account.setAccessKey("k-10");
        account.setUser(me);
        AccountPrefs.saveAccountInfo(RuntimeEnvironment.getApplication(), account);
        JsonObject contest = row("name", "Autumn light", "description", "Leaves and low sun");
        contest.addProperty("id", 41);
        contest.addProperty("state", 1);
        contest.addProperty("post_number_limit", 1);
        store.add("contest", contest);
    }

    @After
    public void forgetTheTracker() throws Exception {
        cn.dradaria.neoshare.discovery.TrackerState.forget();
    }

    @Test
    public void joiningOpensThePickerUntilTheUserHasPostedTheWorksTheContestTakes() throws Exception {
        Intent open = new Intent().putExtra("action_id", 41).putExtra("source", "contest_list");
        final ContestActivity page = Robolectric.buildActivity(ContestActivity.class, open).setup().get();
        final TextView name = (TextView) page.findViewById(R.id.contest_name);
        await("the contest", () -> name.getText().length() > 0);

        page.onJoin();
        await("the photo picker", () -> shadowOf(page).peekNextStartedActivity() != null);
        assertEquals("41", shadowOf(page).getNextStartedActivity().getStringExtra("label_id"));

        store.add("contest_post", row("id", "5", "megagame_id", "41", "user_id", "10"));
        page.onJoin();
        await("the no-qualification dialog", () -> page.getFragmentManager().findFragmentByTag("dialog") != null);
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void thePhotoContestPageRenewsAnExpiredWeiboLoginAndShowsTheContest() throws Exception {
        User me = new User();
        me.setUserId("10");
        AccountInfo account = new AccountInfo();
        account.setTokenId("t-10");
        account.setAccessKey("k-10");
        account.setUser(me);
        AccessInfo weibo = new AccessInfo();
        weibo.setType("sina_weibo");
        weibo.setOpenid("w-10");
        weibo.setAccessToken("weibo-token");
        weibo.setExpireIn(System.currentTimeMillis() - 1000L);
        account.setAccessInfo(weibo);
        AccountPrefs.saveAccountInfo(RuntimeEnvironment.getApplication(), account);
        AccountPrefs.applyLoginState(account);
        Intent intent = new Intent().putExtra("action_id", 41).putExtra("action_name", "Autumn light");
        final PhotoContestActivity page = Robolectric.buildActivity(PhotoContestActivity.class, intent).setup().get();
        await("the contest", () -> "Leaves and low sun".equals(((TextView) page.findViewById(R.id.description)).getText().toString()));
        assertTrue(store.first("session", "user_id", "10").has("expire_time"));
    }
}
