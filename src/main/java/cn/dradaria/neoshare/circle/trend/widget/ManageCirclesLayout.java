/*
 * A LinearLayout whose two constructors each create a CircleDataManager from the view's context.
 * Its layout and measure passes defer to LinearLayout and write a debug log entry each time, so
 * repeated passes show up in the log.
 */
package cn.dradaria.neoshare.circle.trend.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.data.CircleDataManager;

public class ManageCirclesLayout extends LinearLayout {
    private CircleDataManager helper;

    public ManageCirclesLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initHelper();
    }

    public ManageCirclesLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initHelper();
    }

    private void initHelper() {
        helper = new CircleDataManager(getContext());
    }

    @Override
    protected void onLayout(boolean changed, final int l, final int t, final int r, final int b) {
        super.onLayout(changed, l, t, r, b);
        AppLog.debug("onLayout");
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        AppLog.debug("onMeasure");
    }

}
