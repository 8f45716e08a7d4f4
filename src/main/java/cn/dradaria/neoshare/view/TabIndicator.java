package cn.dradaria.neoshare.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The bar under a pager that shows which page is in view: a bar of the indicator's colour, as
 * wide as the layout makes it, that the pager's owner moves along as the pages are dragged.
 */
public class TabIndicator extends View {

    public TabIndicator(Context context) {
        this(context, null);
    }

    public TabIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIndicatorColor(int color) {
        setBackgroundColor(color);
    }

    /** Puts the bar's left edge at x pixels from where the layout placed it. */
    public void moveTo(int x) {
        setTranslationX(x);
    }
}
