/*
 * ViewPager whose swiping can be switched off and which can jump to a preset page when an adapter
 * is set. With swiping off it neither intercepts nor handles drags, and dispatchTouchEvent adds up
 * movement since the last down event so that mostly horizontal moves are reported as consumed.
 * With swiping on, on Jelly Bean and earlier, it asks its parent not to intercept once the event
 * is consumed. IllegalArgumentException from touch handling is caught and logged.
 */
package cn.dradaria.neoshare.view;

import android.content.Context;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

import cn.dradaria.neoshare.LogUtil2;

public class BTViewPager extends ViewPager {

    private boolean swipeEnabled = true;

    public BTViewPager(Context context) {
        super(context);
    }

    public BTViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Turns paging by swipe on or off. */
    public void setScrollable(boolean scrollable) {
        swipeEnabled = scrollable;
    }

    /** The page to show when the adapter is set; -1 leaves the pager's own choice. */
    private int initialPage = -1;

    public void setInitialPage(int page) {
        initialPage = page;
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter);
        // The page is applied without animation and only if it exists in the new adapter; for
        // example, an initial page of 3 with 2 pages is ignored.
        if (adapter != null && initialPage >= 0 && initialPage < adapter.getCount()) {
            setCurrentItem(initialPage, false);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (swipeEnabled) {
            return super.onTouchEvent(ev);
        }
        // With swiping off the pager reports drags as unhandled, so they pass back to its parent.
        return false;
    }

    /**
     * Absolute movement summed since the last ACTION_DOWN, and the last touch point seen.
     */
    private float xDistance;
    private float yDistance;
    private float lastX;
    private float lastY;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The event always reaches super first, so children still get it; the branches below only
        // change the returned value.
        boolean result = super.dispatchTouchEvent(ev);

        try {
            if (!swipeEnabled) {
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        xDistance = yDistance = 0f;
                        lastX = ev.getX();
                        lastY = ev.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        final float curX = ev.getX();
                        final float curY = ev.getY();

                        // For example, moves of (+10, +3) then (-4, +2) give x = 14 and y = 5, so
                        // the move is consumed.
                        xDistance += Math.abs(curX - lastX);
                        yDistance += Math.abs(curY - lastY);
                        lastX = curX;
                        lastY = curY;

                        LogUtil2.logErrorTag("wangmin", "dispatchTouchEvent xDistance:" + xDistance);
                        LogUtil2.logErrorTag("wangmin", "dispatchTouchEvent yDistance:" + yDistance);

                        // a mostly horizontal move is reported as consumed
                        if (xDistance >= yDistance) {
                            return true;
                        }
                }
                // Down events and mostly vertical moves return super's result.
                return result;
            }

            // The cast assumes the parent is a ViewGroup.
            if (result && Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                ViewGroup p = (ViewGroup) getParent();
                p.requestDisallowInterceptTouchEvent(true);
            }

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        }
        return result;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With swiping off it never intercepts, so children keep the touch stream.
        try {
            if (swipeEnabled) {
                return super.onInterceptTouchEvent(ev);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return false;
    }
}
