package cn.dradaria.neoshare.view.scrolllayout;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScrollableLayoutTest {

    private ScrollableLayout layout;
    private ScrollView page;
    private int lastY = -1;
    private int lastMax = -1;

    @Before
    public void setUp() {
        layout = new ScrollableLayout(RuntimeEnvironment.getApplication());
        View header = new View(RuntimeEnvironment.getApplication());
        layout.addView(header, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 300));
        page = new ScrollView(RuntimeEnvironment.getApplication());
        View content = new View(RuntimeEnvironment.getApplication());
        content.setMinimumHeight(3000);
        page.addView(content);
        layout.addView(page, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        layout.setTopOffset(100);
        layout.getHelper().setCurrentScrollable(page);
        layout.setOnScrollListener(new ScrollableLayout.OnScrollListener() {
            @Override
            public void onScroll(int currentY, int maxY) {
                lastY = currentY;
                lastMax = maxY;
            }
        });
        layout.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 480, 800);
    }

    private void drag(float fromY, float toY) {
        long now = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        float step = (toY - fromY) / 10;
        for (int i = 1; i <= 10; i++) {
            layout.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 10, MotionEvent.ACTION_MOVE, 100,
                    fromY + step * i, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, 100, toY, 0));
    }

    @Test
    public void draggingUpScrollsTheHeaderAwayDownToTheTopOffset() {
        assertEquals(700, page.getMeasuredHeight());

        drag(600, 500);
        int partly = layout.getScrollY();
        drag(600, 100);

        assertEquals(true, partly > 0 && partly < 200);
        assertEquals(200, layout.getScrollY());
        assertEquals(200, lastY);
        assertEquals(200, lastMax);
    }

    @Test
    public void aDragDownLeavesTheHeaderAwayWhileThePageIsScrolled() {
        layout.scrollTo(0, 200);
        page.scrollTo(0, 1000);

        drag(100, 300);

        assertEquals(200, layout.getScrollY());
    }

    @Test
    public void aDragDownAtThePageTopBringsTheHeaderBack() {
        layout.scrollTo(0, 200);

        drag(100, 600);

        assertEquals(0, layout.getScrollY());
        assertEquals(0, lastY);
    }
}
