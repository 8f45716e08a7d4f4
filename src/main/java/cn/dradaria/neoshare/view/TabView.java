package cn.dradaria.neoshare.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of text tabs with a line under the selected one, set up from a {@link TabConfig} (under
 * any of its names). A tap selects a tab and tells the listeners; a tap on the selected tab is a
 * reselect, two quick taps a double click. A pager may move the line with its scroll.
 */
public class TabView extends LinearLayout {

    /** The tab callbacks; a listener implements the ones it needs. */
    public interface Listener {
        default void onTabClick(int index) {
        }

        default void onTabSelected(int index) {
        }

        default void onTabReselect(int index) {
        }

        default void onTabDoubleClick(int index) {
        }
    }

    public interface OnTabClickListener extends Listener {
    }

    public interface OnTabSelectListener extends Listener {
    }

    public interface OnTabSelectedListener extends Listener {
    }

    public interface OnTabDoubleClickListener extends Listener {
    }

    public interface TabReselectListener extends Listener {
    }

    public interface TabViewListener extends Listener {
    }

    /** What the tabs show. Each value stands under the names the screens give it; the set one counts. */
    public static class TabConfig<T extends TabConfig<T>> {
        public int tabCount;
        public int count;
        public String[] titles;
        public String[] tabTexts;
        public int textColorRes;
        public int textColorResId;
        public int normalColor = Color.GRAY;
        public int selectedColor = Color.BLACK;
        public float textSize;
        public int textPadding = -1;
        public int selectedIndex = -1;
        public int currentIndex = -1;
        public int defaultIndex = -1;
        public int selectedPosition = -1;
        public boolean showIndicator = true;
        private int[] titleRes;

        public TabConfig() {
        }

        public TabConfig(Context context) {
        }

        @SuppressWarnings("unchecked")
        private T self() {
            return (T) this;
        }

        public T setCount(int count) {
            this.count = count;
            return self();
        }

        public T setTabCount(int count) {
            return setCount(count);
        }

        public T setTitles(String[] titles) {
            this.titles = titles;
            return self();
        }

        /** The titles as string resources. */
        public T setTitles(int[] titleRes) {
            this.titleRes = titleRes;
            return self();
        }

        public T setTexts(String[] titles) {
            return setTitles(titles);
        }

        public T setTabTexts(String[] titles) {
            return setTitles(titles);
        }

        public T setSelectedIndex(int index) {
            selectedIndex = index;
            return self();
        }

        public T setCurrentIndex(int index) {
            return setSelectedIndex(index);
        }

        public T setCurrent(int index) {
            return setSelectedIndex(index);
        }

        public T setNormalColor(int color) {
            normalColor = color;
            return self();
        }

        public T setSelectedColor(int color) {
            selectedColor = color;
            return self();
        }

        /** A colour state list resource for the tab texts. */
        public T setTextColor(int colorRes) {
            textColorRes = colorRes;
            return self();
        }

        public T setTextSize(float px) {
            textSize = px;
            return self();
        }

        String[] texts(Context context) {
            if (titles == null && tabTexts == null && titleRes != null) {
                String[] texts = new String[titleRes.length];
                for (int i = 0; i < texts.length; i++) {
                    texts[i] = context.getString(titleRes[i]);
                }
                return texts;
            }
            return titles != null ? titles : tabTexts != null ? tabTexts : new String[0];
        }

        int tabs(Context context) {
            int n = Math.max(Math.max(tabCount, count), 0);
            return n > 0 ? n : texts(context).length;
        }

        int selected() {
            for (int index : new int[]{selectedIndex, currentIndex, defaultIndex, selectedPosition}) {
                if (index >= 0) {
                    return index;
                }
            }
            return 0;
        }

        int colorRes() {
            return textColorRes != 0 ? textColorRes : textColorResId;
        }
    }

    public static class Builder extends TabConfig<Builder> {
        public Builder(Context context) {
            super(context);
        }
    }

    public static class TabViewBuilder extends TabConfig<TabViewBuilder> {
        public TabViewBuilder(Context context) {
            super(context);
        }
    }

    public static class Config extends TabConfig<Config> {
        public Config(Context context) {
            super(context);
        }
    }

    private final Paint indicatorPaint = new Paint();
    private final List<Listener> listeners = new ArrayList<>();
    private TabConfig<?> config;
    private int current;
    private int indicatorPosition;
    private float indicatorOffset;
    private boolean showIndicator = true;
    private long lastTapTime;
    private int lastTapIndex = -1;

    public TabView(Context context) {
        this(context, null);
    }

    public TabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setWillNotDraw(false);
        indicatorPaint.setColor(Color.rgb(0xff, 0x4e, 0x4e));
    }

    /** Shows the tabs the config describes. */
    public void setConfig(TabConfig<?> config) {
        this.config = config;
        build();
    }

    /** As {@link #setConfig(TabConfig)}, with or without the line under the selected tab. */
    public void setConfig(TabConfig<?> config, boolean showIndicator) {
        config.showIndicator = showIndicator;
        setConfig(config);
    }

    public void setup(TabConfig<?> config) {
        setConfig(config);
    }

    public void setup(TabConfig<?> config, boolean showIndicator) {
        setConfig(config, showIndicator);
    }

    public void init(TabConfig<?> config) {
        setConfig(config);
    }

    public void setBuilder(TabConfig<?> config) {
        setConfig(config);
    }

    public void setTabConfig(TabConfig<?> config) {
        setConfig(config);
    }

    /** Makes the tabs again from the config given last. */
    public void build() {
        removeAllViews();
        if (config == null) {
            return;
        }
        showIndicator = config.showIndicator;
        String[] texts = config.texts(getContext());
        for (int i = 0; i < config.tabs(getContext()); i++) {
            final int index = i;
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setText(i < texts.length ? texts[i] : "");
            if (config.textSize > 0) {
                tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, config.textSize);
            }
            if (config.textPadding >= 0) {
                tab.setPadding(config.textPadding, 0, config.textPadding, 0);
            }
            if (config.colorRes() != 0) {
                tab.setTextColor(getResources().getColorStateList(config.colorRes()));
            }
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTabTapped(index);
                }
            });
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        current = -1;
        highlight(config.selected());
    }

    public void init() {
        build();
    }

    public void initTabs() {
        build();
    }

    public void setup() {
        build();
    }

    public void refreshTabs() {
        build();
    }

    private void onTabTapped(int index) {
        long now = SystemClock.uptimeMillis();
        boolean doubleTap = index == lastTapIndex && now - lastTapTime < 300;
        lastTapTime = now;
        lastTapIndex = index;
        for (Listener listener : new ArrayList<>(listeners)) {
            if (doubleTap) {
                listener.onTabDoubleClick(index);
            }
            if (index == current) {
                listener.onTabReselect(index);
            }
        }
        selectTab(index);
    }

    /** Selects the tab and tells the listeners. */
    public void selectTab(int index) {
        if (index < 0 || index >= getChildCount()) {
            return;
        }
        highlight(index);
        for (Listener listener : new ArrayList<>(listeners)) {
            listener.onTabClick(index);
            listener.onTabSelected(index);
        }
    }

    public void select(int index) {
        highlight(index);
    }

    public void setCurrentTab(int index) {
        highlight(index);
    }

    public void setSelectedTab(int index) {
        highlight(index);
    }

    public void setCurrentTab(int index, float offset) {
        highlight(index);
        updateIndicator(index, offset);
    }

    public int getCurrentTab() {
        return current;
    }

    /** Marks the tab as selected without telling the listeners. */
    public void highlight(int index) {
        if (index < 0 || index >= getChildCount()) {
            return;
        }
        current = index;
        for (int i = 0; i < getChildCount(); i++) {
            TextView tab = (TextView) getChildAt(i);
            tab.setSelected(i == index);
            if (config == null || config.colorRes() == 0) {
                tab.setTextColor(i == index ? (config == null ? Color.BLACK : config.selectedColor)
                        : (config == null ? Color.GRAY : config.normalColor));
            }
        }
        updateIndicator(index, 0f);
    }

    /** Moves the line between the tab and the next one, as a pager scrolls. */
    public void updateIndicator(int position, float offset) {
        indicatorPosition = position;
        indicatorOffset = offset;
        invalidate();
    }

    public void onPageScrolled(int position, float offset) {
        updateIndicator(position, offset);
    }

    public void updateScroll(int position, float offset) {
        updateIndicator(position, offset);
    }

    public void scrollIndicator(int position, float offset) {
        updateIndicator(position, offset);
    }

    public void hideIndicator() {
        showIndicator = false;
        invalidate();
    }

    /** The current tab's text. */
    public void updateTabText(String text) {
        if (current >= 0 && current < getChildCount()) {
            ((TextView) getChildAt(current)).setText(text);
        }
    }

    /** A tab's text, such as the count that the tab stands for. */
    public void setCount(int index, String text) {
        if (index >= 0 && index < getChildCount()) {
            ((TextView) getChildAt(index)).setText(text);
        }
    }

    /** A mark on a tab: the text, or a dot when it is empty; shown only when visible. */
    public void setTabBadge(int index, String text, boolean visible) {
        setNotify(index, text, visible, 0);
    }

    public void setNotify(int index, String text, boolean visible, int padding) {
        if (index < 0 || index >= getChildCount()) {
            return;
        }
        TextView tab = (TextView) getChildAt(index);
        String[] texts = config == null ? new String[0] : config.texts(getContext());
        String title = index >= texts.length ? "" : texts[index];
        tab.setText(visible ? title + " " + (text == null || text.isEmpty() ? "\u2022" : text) : title);
    }

    public void addListener(Listener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void setOnTabClickListener(Listener listener) {
        addListener(listener);
    }

    public void setOnTabSelectListener(Listener listener) {
        addListener(listener);
    }

    public void setOnTabSelectedListener(Listener listener) {
        addListener(listener);
    }

    public void setOnTabDoubleClickListener(Listener listener) {
        addListener(listener);
    }

    public void setOnTabReselectListener(Listener listener) {
        addListener(listener);
    }

    public void setTabViewListener(Listener listener) {
        addListener(listener);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!showIndicator || getChildCount() == 0 || indicatorPosition < 0 || indicatorPosition >= getChildCount()) {
            return;
        }
        View tab = getChildAt(indicatorPosition);
        float left = tab.getLeft() + indicatorOffset * tab.getWidth();
        float height = 3 * getResources().getDisplayMetrics().density;
        canvas.drawRect(left, getHeight() - height, left + tab.getWidth(), getHeight(), indicatorPaint);
    }
}
