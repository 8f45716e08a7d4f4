package cn.dradaria.neoshare.discovery;

import static cn.dradaria.neoshare.TestSupport.await;
import static cn.dradaria.neoshare.TestSupport.row;
import static cn.dradaria.neoshare.TestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import cn.dradaria.apiserver.ApiServer;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.profile.view.ProfileInfoFragmentActivity;
import cn.dradaria.neoshare.view.LoadingView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The forum friends list: the signed-in user's forum friends who use the app, each opening its profile. */
@RunWith(RobolectricTestRunner.class)
public class ForumFriendsActivityTest {

    @Before
    public void signedIn() throws Exception {
        ApiServer.start();
        ApiServer.store().clear();
        ApiServer.store().add("session", row("token_id", "t-1", "user_id", "1"));
        ApiServer.store().add("user", row("user_id", "7", "nickname", "Lin", "signature", "streets"));
        ApiServer.store().add("user", row("user_id", "8", "nickname", "Mei"));
        User me = new User();
        me.setUserId("1");
        signIn(RuntimeEnvironment.getApplication(), "t-1", me);
    }

    @Test
    public void theForumFriendsAreListedAndOpenTheirProfiles() throws Exception {
        ApiServer.store().add("bbs_friend", row("user_id", "1", "friend_user_id", "8"));
        ApiServer.store().add("bbs_friend", row("user_id", "1", "friend_user_id", "7"));
        ApiServer.store().add("bbs_friend", row("user_id", "2", "friend_user_id", "7"));
        final ForumFriendsActivity screen = Robolectric.buildActivity(ForumFriendsActivity.class).setup().get();
        final ListView list = (ListView) screen.findViewById(R.id.listView);
        await("the friends", () -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 2);

        int first = list.getHeaderViewsCount();
        assertEquals("Mei", ((cn.dradaria.neoshare.feed.User) list.getAdapter().getItem(first)).getNickname());
        assertEquals("Lin", ((cn.dradaria.neoshare.feed.User) list.getAdapter().getItem(first + 1)).getNickname());
        list.performItemClick(list.getAdapter().getView(first + 1, null, list), first + 1, list.getAdapter().getItemId(first + 1));
        Intent profile = shadowOf(screen).getNextStartedActivity();
        assertEquals(ProfileInfoFragmentActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("7", profile.getStringExtra("profile_identity_value"));
    }

    @Test
    public void noForumFriendSaysSo() throws Exception {
        final ForumFriendsActivity screen = Robolectric.buildActivity(ForumFriendsActivity.class).setup().get();
        final LoadingView loading = (LoadingView) screen.findViewById(R.id.forum_friends_loading);
        await("the empty list", () -> loading.getState() == LoadingView.STATE_EMPTY);
    }
}
