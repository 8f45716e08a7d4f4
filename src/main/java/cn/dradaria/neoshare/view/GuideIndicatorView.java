package cn.dradaria.neoshare.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

/** The row of page dots under a guide pager; the current page's dot shows the selected image. */
public class GuideIndicatorView extends LinearLayout {

    private int normalRes;
    private int selectedRes;
    private int current;

    public GuideIndicatorView(Context context) {
        this(context, null);
    }

    public GuideIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    /** The dots as the boot wizard sets them. */
    public static class IndicatorStyle {
        public int count;
        public int index;
        public int normalRes;
        public int selectedRes;
    }

    /** The dots as the start screen sets them. */
    public static class Builder {
        private final IndicatorStyle style = new IndicatorStyle();

        public Builder setCount(int count) {
            style.count = count;
            return this;
        }

        public Builder setInitialPage(int index) {
            style.index = index;
            return this;
        }

        public Builder setNormalDrawable(int res) {
            style.normalRes = res;
            return this;
        }

        public Builder setSelectedDrawable(int res) {
            style.selectedRes = res;
            return this;
        }
    }

    public void setup(Builder builder) {
        setStyle(builder.style);
    }

    public void setStyle(IndicatorStyle style) {
        normalRes = style.normalRes;
        selectedRes = style.selectedRes;
        removeAllViews();
        int margin = (int) (4 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < style.count; i++) {
            ImageView dot = new ImageView(getContext());
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.setMargins(margin, 0, margin, 0);
            addView(dot, params);
        }
        current = -1;
        setCurrentPage(style.index);
    }

    public void setCurrentPage(int page) {
        if (page < 0 || page >= getChildCount() || page == current) {
            return;
        }
        current = page;
        for (int i = 0; i < getChildCount(); i++) {
            ((ImageView) getChildAt(i)).setImageResource(i == page ? selectedRes : normalRes);
        }
    }
}
