/*
 * A ScrollView that never intercepts touches from its children. Each gesture goes to the touched
 * child first, and the scroll view only handles the touches that its children leave unconsumed.
 */
package cn.dradaria.neoshare.profile.center;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * 自定义scrollView
 */
@Deprecated
public class PassScrollView extends ScrollView {

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }

    public PassScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PassScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

}
