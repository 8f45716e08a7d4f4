package cn.dradaria.neoshare.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * The row of dots under the boot wizard's pages: one dot a page, the current one in its
 * selected picture.
 */
public class GuideIndicatorView extends LinearLayout {
    private Builder builder;
    private int currentPage;

    public GuideIndicatorView(Context context) {
        this(context, null);
    }

    public GuideIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    public void setup(Builder builder) {
        this.builder = builder;
        removeAllViews();
        int margin = (int) (4 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < builder.count; i++) {
            ImageView dot = new ImageView(getContext());
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.setMargins(margin, margin, margin, margin);
            addView(dot, params);
        }
        setCurrentPage(builder.initialPage);
    }

    public void setCurrentPage(int page) {
        if (builder == null || page < 0 || page >= getChildCount()) {
            return;
        }
        currentPage = page;
        for (int i = 0; i < getChildCount(); i++) {
            ((ImageView) getChildAt(i)).setImageResource(i == currentPage ? builder.selectedDrawable : builder.normalDrawable);
        }
    }

    public static class Builder {
        private int count;
        private int initialPage;
        private int normalDrawable;
        private int selectedDrawable;

        public Builder setCount(int count) {
            this.count = count;
            return this;
        }

        public Builder setInitialPage(int initialPage) {
            this.initialPage = initialPage;
            return this;
        }

        public Builder setNormalDrawable(int resId) {
            this.normalDrawable = resId;
            return this;
        }

        public Builder setSelectedDrawable(int resId) {
            this.selectedDrawable = resId;
            return this;
        }
    }
}
