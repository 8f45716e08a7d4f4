/*
 * A pull-to-refresh list whose touch handling can be switched off: while scrollEnabled is false,
 * dispatchTouchEvent returns false, so neither the list nor its rows receive the touch.
 */
package cn.dradaria.neoshare.profile.center;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshListView;

public class FlingPullToRefreshListView extends PullToRefreshListView {

    private boolean scrollEnabled = true;

    public FlingPullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public FlingPullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returning false also tells the parent that the gesture was not handled here.
        if (!scrollEnabled) {
            return false;
        } else {
            return super.dispatchTouchEvent(ev);
        }
    }

}
