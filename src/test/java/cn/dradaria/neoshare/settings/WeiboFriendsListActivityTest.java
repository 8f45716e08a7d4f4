package cn.dradaria.neoshare.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import cn.dradaria.accountsdk.http.model.CommonResponse;
import cn.dradaria.accountsdk.http.util.HttpApis;
import cn.dradaria.accountsdk.stub.AccountServer;
import cn.dradaria.apiserver.ApiServer;
import cn.dradaria.apiserver.Store;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.TestSupport;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.login.thirdparty.WeiboFriendFetcher;
import cn.dradaria.neoshare.view.LoadingView;

import com.sina.weibo.sdk.net.RequestListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Importing Weibo friends: Weibo's servers cannot be reached here, so the screen shows the failure;
 * the friends that Weibo would list are matched with the app's users by the API server.
 */
@RunWith(RobolectricTestRunner.class)
public class WeiboFriendsListActivityTest {

    /** XApplication's start makes the upgrade manager, a process-wide singleton: later tests make their own. */
    @After
    public void forgetTheUpgradeManager() throws Exception {
        java.lang.reflect.Field instance =
                cn.dradaria.upgrade.api.NubiaUpgradeManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void aRefusedFriendListShowsTheFailure() throws Exception {
        WeiboFriendsListActivity friends = Robolectric.buildActivity(WeiboFriendsListActivity.class).setup().get();
        final LoadingView loading = (LoadingView) friends.findViewById(R.id.weibo_loading);
        long end = System.currentTimeMillis() + 10000;
        while (loading.getState() != LoadingView.STATE_FAILED && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(LoadingView.STATE_FAILED, loading.getState());
    }

    @Test
    public void aWeiboFriendWhoUsesTheAppIsOfferedToFollow() throws Exception {
        AccountServer accounts = TestSupport.startServers();
        try {
            // Bob's account has bound his Weibo account 5001, as the binding screen binds it
            XApplication.getAccountFullClient();
            HttpApis.fetchRegisterSmsCode("13800000061");
            CommonResponse bob = HttpApis.createPhoneAccount("13800000061", "pass1234", accounts.lastSmsCode("13800000061", 1));
            HttpApis.bindThirdAccontWhenLoggedIn("Bob on Weibo", "", "5001", "wb-token", "", (String) bob.get("token_id"), 1);
            Store store = ApiServer.store();
            store.add("user", TestSupport.row("user_id", "20", "nickname", "Bob", "unique_code", (String) bob.get("unique_code")));
            store.add("session", TestSupport.row("token_id", "t-10", "user_id", "10"));
            User me = new User();
            me.setUserId("10");
            TestSupport.signIn(RuntimeEnvironment.getApplication(), "t-10", me);

            WeiboFriendsListActivity friends = Robolectric.buildActivity(WeiboFriendsListActivity.class).setup().get();
            // Weibo is not reachable here: the friends list is what Weibo answers for the user
            ReflectionHelpers.setField(friends, "weiboFetcher", new WeiboFriendFetcher(null) {
                @Override
                public void getUserFriends(String uid, RequestListener listener) {
                    listener.onComplete("{\"users\":[{\"id\":\"5001\",\"screen_name\":\"Bob on Weibo\"},"
                            + "{\"id\":\"5002\",\"screen_name\":\"Cem\"}]}");
                }
            });
            ReflectionHelpers.callInstanceMethod(friends, "loadFriends");
            final ListView list = (ListView) friends.findViewById(R.id.weibolist_id);
            TestSupport.await("the friends", () -> list.getAdapter() != null);
            ContactEntry first = (ContactEntry) list.getAdapter().getItem(0);
            assertEquals("5001", first.getThirdId());
            assertEquals(0, first.getFollowState());
            assertEquals("20", first.getUserId());
            assertEquals(2, ((ContactEntry) list.getAdapter().getItem(1)).getFollowState());
        } finally {
            TestSupport.stopAccountServer(accounts);
        }
    }
}
