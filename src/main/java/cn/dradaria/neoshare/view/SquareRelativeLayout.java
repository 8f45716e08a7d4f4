/*
 * RelativeLayout for grid cells that measures its height from the width constraint rather than
 * from its own height constraint.
 */
package cn.dradaria.neoshare.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * 宫格显示的Layout。这里主要是满足宫格的要求，宽高一致。
 * 
 */
public class SquareRelativeLayout extends RelativeLayout {

    public SquareRelativeLayout(final Context context) {
        super(context);
    }

    public SquareRelativeLayout(final Context context,
            final AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareRelativeLayout(final Context context,
            final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec,
            final int heightMeasureSpec) {
        // The width spec is passed for both dimensions, so with an exact width the height comes
        // out equal to it.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

}
