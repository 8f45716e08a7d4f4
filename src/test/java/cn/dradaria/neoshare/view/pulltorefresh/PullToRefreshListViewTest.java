package cn.dradaria.neoshare.view.pulltorefresh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import cn.dradaria.neoshare.TestSupport;

/**
 * The list under most of the app's pages: a pull (or a refresh from code) asks for the first
 * page, a scroll that stops at the end asks for the next, and the page's answers end the one or
 * the other or close paging.
 */
@RunWith(RobolectricTestRunner.class)
public class PullToRefreshListViewTest {

    private PullToRefreshListView list;
    private int refreshes;
    private int loads;

    @Before
    public void aShortListThatPagesBothWays() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        list = new PullToRefreshListView(activity);
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1,
                new String[] {"a", "b", "c"}));
        list.setMode(PullToRefreshBase.Mode.BOTH);
        list.setOnRefreshListener(new PullToRefreshListView.RefreshListener() {
            @Override
            public void onRefresh() {
                refreshes++;
            }

            @Override
            public void onLoadMore() {
                loads++;
            }
        });
        activity.setContentView(list);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private int footerState() {
        return ((XListViewFooter) list.getFooterView()).getState();
    }

    private void scrollStopsAtTheEnd() {
        list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    @Test
    public void aScrollThatStopsAtTheEndLoadsTheNextPageOnceUntilTheLastPageCame() {
        scrollStopsAtTheEnd();
        scrollStopsAtTheEnd();
        assertEquals(1, loads);
        assertEquals(XListViewFooter.STATE_LOADING, footerState());

        list.onLoadMoreComplete();
        scrollStopsAtTheEnd();
        assertEquals(2, loads);

        list.onRefreshComplete();
        list.setNoMoreData();
        idle();
        assertEquals(XListViewFooter.STATE_NOMORE, footerState());
        scrollStopsAtTheEnd();
        assertEquals(2, loads);
    }

    @Test
    public void aRefreshFromCodeAsksForTheFirstPageOnceAndEndsWhenThePageCame() {
        list.autoRefresh();
        idle();
        list.autoRefresh();
        idle();
        assertEquals(1, refreshes);
        assertTrue(list.isRefreshing());
        // While it refreshes, the end does not load.
        scrollStopsAtTheEnd();
        assertEquals(0, loads);

        list.onRefreshComplete();
        idle();
        assertFalse(list.isRefreshing());
        scrollStopsAtTheEnd();
        assertEquals(1, loads);
    }

    @Test
    public void aFailedLoadShowsSoAndTheNextStopAtTheEndTriesAgain() {
        scrollStopsAtTheEnd();
        list.onRefreshComplete();
        list.onLoadMoreFailed();
        idle();
        assertEquals(XListViewFooter.STATE_LOAD_FAILED, footerState());
        list.getFooterView().performClick();
        assertEquals(1, loads);
        scrollStopsAtTheEnd();
        assertEquals(2, loads);
    }

    @Test
    public void aFailedLoadWithNoRefreshAroundItLetsTheNextStopAtTheEndTryAgain() {
        scrollStopsAtTheEnd();
        list.onLoadMoreFailed();
        idle();
        assertFalse(list.isRefreshing());
        scrollStopsAtTheEnd();
        assertEquals(2, loads);
    }

    @Test
    public void aPagerListWithNoPagerTakesItsAdapterAgainAndRefreshesOnAPull() throws Exception {
        PullToRefreshForVPListView pager = new PullToRefreshForVPListView(list.getContext(), (AttributeSet) null);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(list.getContext(),
                android.R.layout.simple_list_item_1, new String[] {"a", "b", "c"});
        pager.setAdapter(adapter);
        pager.setAdapter(adapter);
        ((Activity) list.getContext()).setContentView(pager);
        idle();
        TestSupport.pull(pager);
        TestSupport.await(pager::isRefreshing);
    }
}
