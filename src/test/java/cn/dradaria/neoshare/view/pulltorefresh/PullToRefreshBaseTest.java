package cn.dradaria.neoshare.view.pulltorefresh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import cn.dradaria.neoshare.view.VerticalScrollView;

@RunWith(RobolectricTestRunner.class)
public class PullToRefreshBaseTest {

    private PullToRefreshVerticalScrollView view;
    private int refreshes;

    @Before
    public void setUp() {
        view = new PullToRefreshVerticalScrollView(RuntimeEnvironment.getApplication(), null);
        View content = new View(RuntimeEnvironment.getApplication());
        content.setMinimumHeight(2000);
        ((VerticalScrollView) view.getRefreshableView()).addView(content);
        view.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<VerticalScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<VerticalScrollView> refreshView) {
                refreshes++;
            }
        });
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
        ShadowLooper.idleMainLooper();
    }

    private void drag(float fromY, float toY) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        float step = (toY - fromY) / 10;
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 10, MotionEvent.ACTION_MOVE, 100,
                    fromY + step * i, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, 100, toY, 0));
    }

    @Test
    public void aLongPullFromTheTopRefreshesUntilItIsComplete() {
        drag(100, 700);

        assertEquals(1, refreshes);
        assertTrue(view.isRefreshing());

        view.onRefreshComplete();
        assertFalse(view.isRefreshing());
        assertEquals(PullToRefreshBase.State.RESET, view.getState());
    }

    @Test
    public void aShortPullOnlySpringsBack() {
        drag(100, 130);

        assertEquals(0, refreshes);
        assertEquals(PullToRefreshBase.State.RESET, view.getState());
    }

    @Test
    public void aDisabledModeIgnoresThePull() {
        view.setMode(PullToRefreshBase.Mode.DISABLED);

        drag(100, 700);

        assertEquals(0, refreshes);
        assertFalse(view.isRefreshing());
    }

    @Test
    public void aPullIsIgnoredOnceTheContentIsScrolled() {
        view.getRefreshableView().scrollTo(0, 1000);

        drag(100, 700);

        assertEquals(0, refreshes);
    }
}
