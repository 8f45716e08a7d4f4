/*
 * ViewPager that decides on each move whether its parent may intercept touches, so horizontal
 * swipes stay with the pager while mostly vertical drags go to the parent.
 */
package cn.dradaria.neoshare.widget;

import android.content.Context;
import android.graphics.PointF;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class NeoViewPager extends ViewPager{
    
    public NeoViewPager(Context context) {
        super(context);
    }
    
    public NeoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    /**
     * downPoint holds the press position and currentPoint the latest event position, both in this
     * view's coordinates.
     */
    PointF downPoint = new PointF();
    PointF currentPoint = new PointF();
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        try {
            currentPoint.x = event.getX();
            currentPoint.y = event.getY();
            
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                downPoint.x = event.getX();
                downPoint.y = event.getY();
                //告诉系统，不需要处理
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                float x = currentPoint.x - downPoint.x;
                float y = currentPoint.y - downPoint.y;
                // Compares displacement since the press: e.g. dx 30, dy −10 keeps the parent out;
                // dx 5, dy 20 lets it intercept.
                if (Math.abs(x) > Math.abs(y)) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                } else {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
            }
            return super.dispatchTouchEvent(event);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        }
    }
    
    
}
