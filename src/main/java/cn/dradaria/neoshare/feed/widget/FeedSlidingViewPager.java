/*
 * Lets a ViewPager take a horizontal swipe away from its children when the finger moves inside a
 * rectangle supplied by a registered provider. The down position is recorded on each ACTION_DOWN
 * and compared with later move positions. Any other event, or a move with no provider or no
 * rectangle, falls back to the normal ViewPager check.
 */
package cn.dradaria.neoshare.feed.widget;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class FeedSlidingViewPager extends ViewPager {
    Point downPoint = new Point();
    Point movePoint = new Point();
    InterceptRectProvider interceptRectProvider;

    public FeedSlidingViewPager(Context context) {
        super(context);
    }

    public FeedSlidingViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        movePoint.x = (int) ev.getX();
        movePoint.y = (int) ev.getY();
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downPoint.x = (int) ev.getX();
            downPoint.y = (int) ev.getY();
        }

        if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            int dx = movePoint.x - downPoint.x;
            int dy = movePoint.y - downPoint.y;

            if (interceptRectProvider != null && interceptRectProvider.getInterceptRect() != null) {
                Rect rect = interceptRectProvider.getInterceptRect();
                // Edges are exclusive, and the move must be more horizontal than vertical from the
                // down point; returning true claims the gesture for paging.
                if (movePoint.x > rect.left && movePoint.x < rect.right
                        && movePoint.y > rect.top && movePoint.y < rect.bottom
                ) {
                    if (Math.abs(dx) > Math.abs(dy)) {
                        return true;
                    }
                }
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    public void setInterceptRectTracker(InterceptRectProvider provider) {
        this.interceptRectProvider = provider;
    }

    public static interface InterceptRectProvider {
        Rect getInterceptRect();
    }
}
