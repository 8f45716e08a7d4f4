package cn.dradaria.neoshare.profile;

import static cn.dradaria.neoshare.TestSupport.await;
import static cn.dradaria.neoshare.TestSupport.row;
import static cn.dradaria.neoshare.TestSupport.signIn;
import static cn.dradaria.neoshare.TestSupport.startedTo;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import cn.dradaria.apiserver.ApiServer;
import cn.dradaria.apiserver.Store;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.discovery.label.NeoLabelListActivity;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The subscribed labels grid, started as a screen by a signed-in user: the labels that the server
 * keeps for the user (the likes tab's data), 18 a page in rows of three, and its add button.
 */
@RunWith(RobolectricTestRunner.class)
public class MySubscribeTagActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theGridShowsTheUsersLabelsPageByPageAndAddOpensTheHotLabels() throws Exception {
        ApiServer.start();
        Store store = ApiServer.store();
        store.clear();
        store.add("session", row("token_id", "t-10", "user_id", "10"));
        // Ann (10) subscribes to L1 … L20, Bob (20) to Sea.
        for (int i = 1; i <= 20; i++) {
            store.add("tag", row("id", String.valueOf(100 + i), "name", "L" + i));
            store.add("tag_subscribe", row("user_id", "10", "tag_id", String.valueOf(100 + i)));
        }
        store.add("tag", row("id", "200", "name", "Sea"));
        store.add("tag_subscribe", row("user_id", "20", "tag_id", "200"));
        User me = new User();
        me.setUserId("10");
        signIn(app, "t-10", me);

        MySubscribeTagActivity page = Robolectric.buildActivity(MySubscribeTagActivity.class).setup().get();
        final PullToRefreshListView list = (PullToRefreshListView) page.findViewById(R.id.my_subscribe_tag_list);
        final ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        await("the first page", () -> rows.getCount() == 6);
        assertEquals("L1", name(rows, 0, 0));
        assertEquals("L18", name(rows, 5, 2));

        list.getFooterView().performClick();
        await("the second page", () -> rows.getCount() == 7);
        assertEquals("L19", name(rows, 6, 0));
        assertEquals("L20", name(rows, 6, 1));

        page.findViewById(R.id.opr_layout).performClick();
        assertEquals("hot_tag", startedTo(page, NeoLabelListActivity.class).getStringExtra("neo_label_type"));
    }

    private static String name(ListAdapter rows, int row, int column) {
        ViewGroup cells = (ViewGroup) rows.getView(row, null, null);
        return ((TextView) cells.getChildAt(column).findViewById(R.id.subscribe_tag_name)).getText().toString();
    }
}
