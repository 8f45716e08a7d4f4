package cn.dradaria.neoshare.discovery.label;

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
import cn.dradaria.neoshare.discovery.model.NeoLabel;
import cn.dradaria.neoshare.view.LoadingView;

import com.google.gson.JsonObject;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The hot labels: the server's hot labels, less the deleted ones that it still lists (ids 1 and 3
 * to 7), and a label opening its detail.
 */
@RunWith(RobolectricTestRunner.class)
public class NeoLabelListActivityTest {

    @Before
    public void serverListsFourHotLabelsTwoOfThemDeleted() throws Exception {
        ApiServer.start();
        ApiServer.store().clear();
        ApiServer.store().add("hot_tag", label(6, "old", 1));
        ApiServer.store().add("hot_tag", label(7, "sea", 12));
        ApiServer.store().add("hot_tag", label(8, "sand", 5));
        ApiServer.store().add("hot_tag", label(9, "snow", 3));
    }

    @Test
    public void theLiveHotLabelsShowAndALabelOpensItsDetail() throws Exception {
        Intent hot = new Intent().putExtra("neo_label_type", "hot_tag");
        NeoLabelListActivity list = Robolectric.buildActivity(NeoLabelListActivity.class, hot).setup().get();
        ListView listView = (ListView) list.findViewById(R.id.hot_label_list_view);
        ListAdapter rows = listView.getAdapter();
        if (rows instanceof HeaderViewListAdapter) {
            rows = ((HeaderViewListAdapter) rows).getWrappedAdapter();
        }
        for (int i = 0; i < 1000 && rows.getCount() == 0; i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertEquals(2, rows.getCount());
        assertEquals("sand", ((TextView) rows.getView(0, null, listView).findViewById(R.id.label_name)).getText().toString());

        View snow = rows.getView(1, null, listView);
        assertEquals("snow", ((TextView) snow.findViewById(R.id.label_name)).getText().toString());
        snow.findViewById(R.id.label_title).performClick();
        Intent opened = shadowOf(list).getNextStartedActivity();
        assertEquals(LabelDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(9, ((NeoLabel) opened.getSerializableExtra("data")).getId());
    }

    @Test
    public void openedWithoutALabelTypeTheListShowsTheHotLabels() throws Exception {
        NeoLabelListActivity list = Robolectric.buildActivity(NeoLabelListActivity.class, new Intent()).setup().get();
        ListView listView = (ListView) list.findViewById(R.id.hot_label_list_view);
        ListAdapter rows = ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter();
        TestSupport.await("the hot labels", () -> rows.getCount() == 2);
        assertEquals("sand", ((TextView) rows.getView(0, null, listView).findViewById(R.id.label_name)).getText().toString());
    }

    @Test
    public void withTheServerDownTheListSaysTheNetworkFailedInsteadOfLoadingOn() throws Exception {
        ApiServer.stop();
        try {
            NeoLabelListActivity list = Robolectric.buildActivity(NeoLabelListActivity.class, new Intent()).setup().get();
            LoadingView loading = (LoadingView) list.findViewById(R.id.hot_label_load);
            TestSupport.await("the failure", () -> loading.getState() == LoadingView.STATE_FAILED);
        } finally {
            ApiServer.start();
        }
    }

    private static JsonObject label(int id, String name, int subscribers) {
        JsonObject row = new JsonObject();
        row.addProperty("id", id);
        row.addProperty("name", name);
        row.addProperty("type", "normal");
        row.addProperty("totalPost", 0);
        row.addProperty("totalSubscribe", subscribers);
        row.add("posts", new com.google.gson.JsonArray());
        return row;
    }

    @After
    public void forgetTheTracker() throws Exception {
        cn.dradaria.neoshare.discovery.TrackerState.forget();
    }
}
