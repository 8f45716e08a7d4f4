/*
 * A ScrollView that reports every scroll change to one optional listener, after the base class has
 * handled the change.
 */
package cn.dradaria.neoshare.homepage.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class NeoScrollView extends ScrollView {
    public NeoScrollView(Context context) {
        super(context);
    }

    public NeoScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NeoScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Only one listener is kept. setCustomScrollListener replaces it, and passing null stops the
     * callbacks.
     */
    private ScrollListener scrollListener;

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if(scrollListener != null) {
            // Passes the new horizontal and vertical offsets first, then the previous ones.
            scrollListener.onScrollChanged2(l, t, oldl, oldt);
        }
    }

    public void setCustomScrollListener(ScrollListener listener) {
        scrollListener = listener;
    }

    public static interface ScrollListener {
        void onScrollChanged2(int l, int t, int oldl, int oldt);
    }
}
