package cn.dradaria.neoshare.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import cn.dradaria.apiserver.ApiServer;
import cn.dradaria.neoshare.FragmentTabsActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.login.LoginFragment;
import cn.dradaria.neoshare.message.MessageFragment;
import cn.dradaria.neoshare.network.core.VolleyRequestManager;
import cn.dradaria.neoshare.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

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
        // a visitor's late "token expired" would otherwise sign the new user out
        java.util.Set<?> calls = ReflectionHelpers.getField(
                ReflectionHelpers.getField(VolleyRequestManager.INSTANCE, "mRequestQueue"), "mCurrentRequests");
        TestSupport.await("the visitor's calls", calls::isEmpty);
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
