package cn.dradaria.neoshare.friend;

import static cn.dradaria.neoshare.TestSupport.signIn;
import static cn.dradaria.neoshare.TestSupport.row;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.dradaria.apiserver.ApiServer;
import cn.dradaria.apiserver.Store;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.feed.model.User;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The suggested friends: the users that the server recommends, the followed ones left out. */
@RunWith(RobolectricTestRunner.class)
public class AddFriendsActivityTest {


    private static int friends(ListView list) {
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    @Test
    public void theSuggestedFriendsAreTheUsersNotYetFollowed() throws Exception {
        ApiServer.start();
        Store store = ApiServer.store();
        store.clear();
        store.add("user", row("user_id", "1", "nickname", "Me"));
        store.add("user", row("user_id", "2", "nickname", "Followed"));
        store.add("user", row("user_id", "3", "nickname", "Lin"));
        store.add("follow", row("user_id", "1", "follow_user_id", "2"));
        store.add("post", row("user_id", "3"));
        store.add("session", row("token_id", "t-1", "user_id", "1"));
        Application app = RuntimeEnvironment.getApplication();
        User me = new User();
        me.setUserId("1");
        signIn(app, "t-1", me);

        Intent suggested = new Intent(app, AddFriendsActivity.class).putExtra("ADD_FRIENDS_TYPE", 1);
        AddFriendsActivity screen = Robolectric.buildActivity(AddFriendsActivity.class, suggested).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.add_friends_list_view);
        for (int i = 0; i < 500 && friends(list) == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(1, friends(list));
        FriendItem lin = (FriendItem) list.getAdapter().getItem(list.getHeaderViewsCount());
        assertEquals("3", lin.getUserId());
        assertEquals(1, lin.getFeeds().size());
        // its row shows the user and the posts
        View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        assertEquals("Lin", ((TextView) row.findViewById(R.id.nickname)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.user_post_feeds).getVisibility());
    }
}
