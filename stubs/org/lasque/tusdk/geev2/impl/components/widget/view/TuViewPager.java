package org.lasque.tusdk.geev2.impl.components.widget.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/** Stand-in for TuSDK geev2's pager, whose swiping can be turned off. */
public class TuViewPager extends ViewPager {
    private boolean enableScroll = true;

    public TuViewPager(Context context) {
        super(context);
    }

    public TuViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEnableScroll(boolean enableScroll) {
        this.enableScroll = enableScroll;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return enableScroll && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return enableScroll && super.onTouchEvent(event);
    }
}
