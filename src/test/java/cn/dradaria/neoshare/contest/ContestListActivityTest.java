package cn.dradaria.neoshare.contest;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.dradaria.apiserver.ApiServer;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.TestSupport;

import com.google.gson.JsonObject;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The contest list shows the server's contests, and a contest opens its contest page. */
@RunWith(RobolectricTestRunner.class)
public class ContestListActivityTest {

    @Before
    public void serverHasTwoContests() throws Exception {
        ApiServer.start();
        ApiServer.store().clear();
        ApiServer.store().add("contest", contest(41, "Autumn light"));
        ApiServer.store().add("contest", contest(42, "City nights"));
    }

    @Test
    public void theListShowsTheContestsAndOpensTheOneTapped() throws Exception {
        ContestListActivity list = Robolectric.buildActivity(ContestListActivity.class).setup().get();
        ListView listView = (ListView) list.findViewById(R.id.offical_list);
        ListAdapter rows = listView.getAdapter();
        if (rows instanceof HeaderViewListAdapter) {
            rows = ((HeaderViewListAdapter) rows).getWrappedAdapter();
        }
        for (int i = 0; i < 1000 && rows.getCount() < 2; i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertEquals(2, rows.getCount());

        View second = rows.getView(1, null, listView);
        assertEquals("City nights", ((TextView) second.findViewById(R.id.contest_name)).getText().toString());
        second.findViewById(R.id.ll_item_parent).performClick();
        Intent opened = shadowOf(list).getNextStartedActivity();
        assertEquals(ContestActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(42, opened.getIntExtra("action_id", -1));
    }

    @Test
    public void aFirstPageShorterThanAFullOneCanBePulledDownToRefresh() throws Exception {
        ContestListActivity list = Robolectric.buildActivity(ContestListActivity.class).setup().get();
        ListView listView = (ListView) list.findViewById(R.id.offical_list);
        ListAdapter rows = ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter();
        TestSupport.await("the two contests", () -> rows.getCount() == 2);

        ApiServer.store().add("contest", contest(43, "Winter fields"));
        TestSupport.pull(listView);
        TestSupport.await("the refreshed list", () -> rows.getCount() == 3);
    }

    private static JsonObject contest(int id, String name) {
        JsonObject row = new JsonObject();
        row.addProperty("id", id);
        row.addProperty("name", name);
        row.addProperty("state", 1);
        row.addProperty("rewards_short_desc", "prints");
        return row;
    }

    @After
    public void forgetTheTracker() throws Exception {
        cn.dradaria.neoshare.discovery.TrackerState.forget();
    }
}
