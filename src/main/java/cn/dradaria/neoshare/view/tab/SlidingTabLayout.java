package cn.dradaria.neoshare.view.tab;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.dradaria.neoshare.view.tabs.PagerSlidingTabStrip;

/**
 * The tab row of {@link PagerSlidingTabStrip} under the name some screens use, whose tabs may be
 * a layout of the screen's own with a text view for the title.
 */
public class SlidingTabLayout extends PagerSlidingTabStrip {

    private int tabLayoutId;
    private int tabTextId;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Each tab is this layout, its title shown in the text view of the given id. */
    public void setCustomTabView(int layoutId, int textViewId) {
        tabLayoutId = layoutId;
        tabTextId = textViewId;
    }

    public void setDistributeEvenly(boolean evenly) {
        setAutoExpand(evenly);
    }

    public void setSelectedIndicatorColors(int... colors) {
        if (colors.length > 0) {
            setIndicatorColor(colors[0]);
        }
    }

    public void setIndicatorColors(int[] colors) {
        setSelectedIndicatorColors(colors);
    }

    public void initTabStyle() {
        updateTabStyles();
    }

    public void applyTabStyle() {
        updateTabStyles();
    }

    @Override
    protected View createTab(CharSequence title) {
        if (tabLayoutId == 0) {
            return super.createTab(title);
        }
        View tab = LayoutInflater.from(getContext()).inflate(tabLayoutId, this, false);
        tabText(tab).setText(title);
        return tab;
    }

    @Override
    protected TextView tabText(View tab) {
        if (tab instanceof TextView || tabTextId == 0) {
            return (TextView) tab;
        }
        return (TextView) tab.findViewById(tabTextId);
    }
}
