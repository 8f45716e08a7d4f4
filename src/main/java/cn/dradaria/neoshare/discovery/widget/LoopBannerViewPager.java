/*
 * Banner pager that decides, for each gesture, whether it or its parent handles the touches.
 * Mostly horizontal drags stay with the pager and other drags go back to the parent.
 * IllegalArgumentException and ArrayIndexOutOfBoundsException thrown by the base pager's dispatch
 * are caught and printed.
 */
package cn.dradaria.neoshare.discovery.widget;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import cn.dradaria.neoshare.view.loopgallery.LoopViewPagerFix;

public class LoopBannerViewPager extends LoopViewPagerFix {

    PointF downPoint = new PointF();
    PointF currentPoint = new PointF();

    public LoopBannerViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean result = false;

        //父容器的请求拦截策略，默认是降低被ViewPager拦截的概率,如果触摸的方向是纵向上的，那么我们就把控制权还给父容器
        currentPoint.x = event.getX();
        currentPoint.y = event.getY();
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downPoint.x = event.getX();
            downPoint.y = event.getY();
            // Claims the gesture from the start so the parent cannot take over the first moves.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE) {

            //x轴的偏移量如果大于y轴的偏移量，则说明手指是左右移动，由ViewPager处理；否则把控制权还给父容器
            float deltaX = currentPoint.x - downPoint.x;
            float deltaY = currentPoint.y - downPoint.y;
            // The offsets are measured from the down point, not from the previous move. dx 30 with
            // dy 10 keeps the pager in control; dx 10 with dy 30 hands the gesture to the parent,
            // and a tie also goes to the parent.
            if (Math.abs(deltaX) > Math.abs(deltaY)) {
                getParent().requestDisallowInterceptTouchEvent(true);
            } else {
                getParent().requestDisallowInterceptTouchEvent(false);
            }
        }
        // These two exceptions are printed and the event is reported as unhandled (false) instead
        // of propagating.
        try {
            result = super.dispatchTouchEvent(event);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        return result;
    }
}
