package cn.dradaria.neoshare.share;

import static cn.dradaria.neoshare.TestSupport.await;
import static cn.dradaria.neoshare.TestSupport.row;
import static cn.dradaria.neoshare.TestSupport.signIn;

import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import cn.dradaria.apiserver.ApiServer;
import cn.dradaria.apiserver.Store;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.feed.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The @ picker lists the users last @-ed, then everyone the user follows (the old photo API's
 * follow list), each under its own title.
 */
@RunWith(RobolectricTestRunner.class)
public class AtPersonFollowsTest {

    @Test
    public void theFollowedUsersComeBelowTheRecentOnes() throws Exception {
        ApiServer.start();
        Store store = ApiServer.store();
        store.clear();
        store.add("session", row("token_id", "t-10", "user_id", "10"));
        store.add("user", row("user_id", "20", "nickname", "Lin"));
        store.add("user", row("user_id", "30", "nickname", "Mo"));
        store.add("follow", row("user_id", "10", "follow_user_id", "20"));
        store.add("follow", row("user_id", "10", "follow_user_id", "30"));
        User me = new User();
        me.setUserId("10");
        signIn(RuntimeEnvironment.getApplication(), "t-10", me);

        SelectAtPersonActivity people = Robolectric.buildActivity(SelectAtPersonActivity.class).setup().get();
        ListView list = (ListView) people.findViewById(R.id.pull_to_refresh_search_at_user);
        HeaderViewListAdapter rows = (HeaderViewListAdapter) list.getAdapter();
        // the recent title and its two users, then the title of all the followed users and those two
        await("the followed users", () -> rows.getWrappedAdapter().getCount() == 6);
    }
}
