/*
 * Lays out tabs horizontally inside a HorizontalScrollView parent and moves the selected state
 * between them. The child views must be TextViews. setCurrentTab validates the shared TabConfig,
 * moves the selected flag from the old child to the new one, and 200 ms later scrolls the parent:
 * forward by one tab width when the new tab starts beyond the visible area, or back to the tab's
 * left edge when that edge is scrolled out of view. Scroll positions come from summing the widths
 * of the children before the target index.
 */
package cn.dradaria.neoshare.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.LogUtil2;

public class NeoTabView extends LinearLayout{

    /**
     * leftPadding is added to forward scroll offsets; selectedIndex must stay within [0,
     * pageCount), and tabTexts must be non-empty.
     */
    public static class TabConfig{
        public int leftPadding;
        public String[] tabTexts;
        public int selectedIndex;
        public int pageCount;
    }

    private TabConfig config;

    public NeoTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public NeoTabView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
    }

    /**
     * 切换到下一页时, 调用的方法
     * @param index 要显示的 Tab 的索引
     */
    private void scrollToTab(int index){
        // tabsWidth is the left edge of the tab, including leftPadding. Example: tabs 100 wide,
        // leftPadding 10 and index 4 give 410; with scrollX 0 and a parent 360 wide, 410 > 360, so
        // the parent scrolls one tab width (100) further.
        int tabsWidth = getTabStart(index);
        // The cast fails with ClassCastException unless the direct parent is a
        // HorizontalScrollView.
        HorizontalScrollView scrollView = (HorizontalScrollView)getParent();

        if (tabsWidth - scrollView.getScrollX() > scrollView.getMeasuredWidth()){
            scrollView.smoothScrollBy(getChildAt(index).getWidth(), scrollView.getScrollY());
        }
    }

    /**
     * 切换到上一页时, 调用的方法
     * @param index 要显示的 Tab 的索引
     */
    private void scrollBackward(int index){
        // distance is the tab's left edge without leftPadding. Example: distance 200 and scrollX
        // 300 scroll by -100, leaving the tab flush with the visible left edge; with scrollX 150
        // nothing moves.
        int distance = getTabsWidth(index);
        HorizontalScrollView scrollView = (HorizontalScrollView)getParent();
        LogUtil2.logErrorTag("tabView", "---------->distance:" + distance);
        LogUtil2.logErrorTag("tabView", "---------->scrollX:" + scrollView.getScrollX());
        if (scrollView.getScrollX() >= distance){
            scrollView.smoothScrollBy(distance - scrollView.getScrollX(), 0);
        }
    }

    private int getTabStart(int index){
        int start = 0;
        for (int i = 0; i < index; i ++){
            start += getChildAt(i).getWidth();
        }
        return start + config.leftPadding;
    }

    private int getTabsWidth(int index){
        int width = 0;
        for (int i = 0; i < index; i ++){
            width += getChildAt(i).getWidth();
        }
        return width;
    }

    public interface OnTabClickListener{

    }

    private OnTabClickListener tabClickListener;

    public void setOnTabClickListener(OnTabClickListener onTabClickListener){
        this.tabClickListener = onTabClickListener;
    }

    /**
     * A pageCount of 0 always fails because no selectedIndex satisfies 0 <= index < 0.
     */
    private void checkConfig(){
        if (config == null)
            throw new IllegalArgumentException("view config can not be null!");
        if (config.pageCount < 0)
            throw new IllegalArgumentException("page count must be >= 0");
        if (config.selectedIndex >= config.pageCount || config.selectedIndex < 0)
            throw new ArrayIndexOutOfBoundsException("index must be between 0 and page count");
        if(config.tabTexts == null || config.tabTexts.length <= 0)
            throw new IllegalArgumentException("tabTexts's length must be > 0");
    }

    /**
     * 设置选中的 Tab
     * @param index 要选中的 Tab 的索引
     */
    public void setCurrentTab(int index){
        int src = config.selectedIndex;
        config.selectedIndex = index;
        // Runs after the assignment, so it is the new index that is checked.
        checkConfig();
        ((TextView)getChildAt(src)).setSelected(false);
        ((TextView)getChildAt(index)).setSelected(true);
        // An unchanged or smaller index takes the backward branch. Both runnables read
        // config.selectedIndex when they run, so calls within 200 ms of each other all scroll
        // toward the latest index.
        if (config.selectedIndex > src) {
            //在切换到下一页时, 通过动画移动到指定的位置
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollToTab(config.selectedIndex);
                }
            }, 200);
        }else {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollBackward(config.selectedIndex);
                }
            }, 200);

        }
    }
}
