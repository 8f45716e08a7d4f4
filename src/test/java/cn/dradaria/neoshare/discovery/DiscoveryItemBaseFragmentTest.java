package cn.dradaria.neoshare.discovery;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The explore tab's pages refresh on the tab's "pagerefresh" broadcast: only the page whose index
 * it names, and only while the page has its view.
 */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryItemBaseFragmentTest {

    public static class Page extends DiscoveryItemBaseFragment {
        final List<Boolean> refreshes = new ArrayList<Boolean>();

        @Override
        protected void onPageRefresh(boolean force) {
            refreshes.add(force);
        }
    }

    private final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();

    private Page addPage(int index) {
        Page page = new Page();
        page.fragmentIndex = index;
        activity.getSupportFragmentManager().beginTransaction().add(page, "page" + index).commitNow();
        return page;
    }

    private void sendRefresh(Integer index, boolean force) {
        Intent intent = new Intent("cn.dradaria.neoshare.discovery.pagerefresh");
        if (index != null) {
            intent.putExtra("index", index);
        }
        intent.putExtra("force", force);
        activity.sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void onlyThePageTheBroadcastNamesRefreshes() {
        Page hot = addPage(0);
        Page square = addPage(1);

        sendRefresh(1, true);
        sendRefresh(0, false);
        sendRefresh(null, true);

        assertEquals(1, hot.refreshes.size());
        assertEquals(Boolean.FALSE, hot.refreshes.get(0));
        assertEquals(1, square.refreshes.size());
        assertEquals(Boolean.TRUE, square.refreshes.get(0));
    }

    @Test
    public void pagesWithoutAnIndexOrAViewAreNotRefreshed() {
        Page unnamed = addPage(-1);
        Page removed = addPage(2);
        activity.getSupportFragmentManager().beginTransaction().remove(removed).commitNow();

        sendRefresh(-1, true);
        sendRefresh(2, true);

        assertEquals(0, unnamed.refreshes.size());
        assertEquals(0, removed.refreshes.size());
    }
}
