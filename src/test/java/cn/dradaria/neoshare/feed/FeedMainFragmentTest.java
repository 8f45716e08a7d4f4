package cn.dradaria.neoshare.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import cn.dradaria.apiserver.ApiServer;
import cn.dradaria.neoshare.FragmentTabsActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.login.LoginFragment;
import cn.dradaria.neoshare.message.MessageFragment;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The home and message tabs of the main screen: their {@link FeedMainFragment} shows the login
 * page to a visitor and the tab's content to a signed-in user, and turns when the sign-in state
 * changes.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedMainFragmentTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        ApiServer.start();
        ApiServer.store().clear();
    }

    private void signIn() {
        ApiServer.store().add("session", session("t-10", "10"));
        User me = new User();
        me.setUserId("10");
        TestSupport.signIn(context, "t-10", me);
    }

    private static com.google.gson.JsonObject session(String token, String user) {
        com.google.gson.JsonObject row = new com.google.gson.JsonObject();
        row.addProperty("token_id", token);
        row.addProperty("user_id", user);
        return row;
    }

    /** The fragment that the tab's pager shows now. */
    private static Fragment shownPage(FragmentTabsActivity main, int tab) {
        Fragment tabFragment = main.getSupportFragmentManager().findFragmentByTag("tab" + tab);
        assertTrue(tabFragment instanceof FeedMainFragment);
        ViewPager pager = (ViewPager) tabFragment.getView().findViewById(R.id.container);
        Fragment page = ((FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
        assertTrue(page.isAdded());
        return page;
    }

    @Test
    public void aVisitorSeesTheLoginPageOnTheHomeTab() {
        FragmentTabsActivity main = Robolectric.buildActivity(FragmentTabsActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        assertTrue(shownPage(main, FragmentTabsActivity.TAB_HOME) instanceof LoginFragment);
    }

    @Test
    public void aSignedInUserSeesTheFeedOnTheHomeTabAndTheMessagesOnTheMessageTab() {
        signIn();
        FragmentTabsActivity main = Robolectric.buildActivity(FragmentTabsActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(shownPage(main, FragmentTabsActivity.TAB_HOME) instanceof FirstPageFragment);

        main.findViewById(R.id.tab_message).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(shownPage(main, FragmentTabsActivity.TAB_MESSAGE) instanceof MessageFragment);
    }

    @Test
    public void signingInTurnsTheHomeTabFromTheLoginPageToTheFeed() throws Exception {
        FragmentTabsActivity main = Robolectric.buildActivity(FragmentTabsActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(shownPage(main, FragmentTabsActivity.TAB_HOME) instanceof LoginFragment);
        // the visitor's calls (its pager's other page loads too) are answered and handled before the user signs in:
        // a visitor's late "token expired" would otherwise sign the new user out. That page's pages show each answer:
        // the followed posts their empty tip, the subscriptions their empty view, the circle trends their failure
        // once the last of their four calls has failed. The app's anonymous-key call at the screen's start shows
        // nothing, but it carries no token: no "token expired" comes from it.
        ViewPager pager = (ViewPager) main.getSupportFragmentManager()
                .findFragmentByTag("tab" + FragmentTabsActivity.TAB_HOME).getView().findViewById(R.id.container);
        FirstPageFragment feed = (FirstPageFragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(1);
        TestSupport.await("the visitor's answers on the feed's pages", () ->
                ((LoadingView) feed.getPage(0).getView().findViewById(R.id.loading_view)).getState() == LoadingView.STATE_EMPTY
                && feed.getPage(1).getView().findViewById(R.id.feedlist_empty).getVisibility() == View.VISIBLE
                && ((LoadingView) feed.getPage(2).getView().findViewById(R.id.loading_view)).getState() == LoadingView.STATE_FAILED);
        ShadowLooper.idleMainLooper();

        signIn();
        context.sendBroadcast(new Intent("LOGIN_STATUS_CHANGED"));
        ShadowLooper.idleMainLooper();
        assertTrue(shownPage(main, FragmentTabsActivity.TAB_HOME) instanceof FirstPageFragment);
        assertEquals(1, ((ViewPager) main.getSupportFragmentManager()
                .findFragmentByTag("tab" + FragmentTabsActivity.TAB_HOME).getView()
                .findViewById(R.id.container)).getCurrentItem());
    }
}
