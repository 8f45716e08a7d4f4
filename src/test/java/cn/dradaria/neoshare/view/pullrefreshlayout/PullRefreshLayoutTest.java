package cn.dradaria.neoshare.view.pullrefreshlayout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PullRefreshLayoutTest {

    private int refreshes;

    @Test
    public void autoRefreshTellsTheListenerOnceUntilItEnds() {
        PullRefreshLayout layout = new PullRefreshLayout(RuntimeEnvironment.getApplication());
        layout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshes++;
            }
        });

        layout.autoRefresh();
        layout.startRefresh();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();

        assertTrue(layout.isRefreshing());
        assertEquals(1, refreshes);

        layout.finishRefresh();
        assertFalse(layout.isRefreshing());
        layout.refresh();
        assertEquals("told after the caller's set-up", 1, refreshes);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(2, refreshes);
    }

    @Test
    public void touchesReachTheTouchListener() {
        PullRefreshLayout layout = new PullRefreshLayout(RuntimeEnvironment.getApplication());
        layout.addView(new android.widget.ListView(RuntimeEnvironment.getApplication()));
        final int[] seen = new int[1];
        layout.setOnViewTouchListener(new PullRefreshLayout.TouchListener() {
            @Override
            public void onTouch(MotionEvent event) {
                seen[0]++;
            }
        });
        long now = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));

        assertEquals(2, seen[0]);
    }
}
