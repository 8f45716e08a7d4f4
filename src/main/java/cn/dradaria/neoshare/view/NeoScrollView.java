/*
 * Extends ScrollView so that one registered ScrollListener hears every vertical scroll change,
 * receiving the new and previous top offsets.
 */
package cn.dradaria.neoshare.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that reports vertical scroll position changes to a listener.
 */
public class NeoScrollView extends ScrollView {

    public NeoScrollView(Context context) {
        super(context);
    }

    public NeoScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Only the vertical values t and oldt are forwarded; horizontal offsets are dropped.
        // Nothing is sent while no listener is set.
        if (listener != null) listener.onScrollPositionChanged(t, oldt);
    }

    public NeoScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private ScrollListener listener;

    public interface ScrollListener {

        void onScrollPositionChanged(int currentPosition, int oldPosition);
    }

    /**
     * Replaces any earlier listener; passing null stops the callbacks.
     */
    public final void setOnScrollListener(ScrollListener listener) {
        this.listener = listener;
    }

}
