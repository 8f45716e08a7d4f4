package cn.dradaria.neoshare.photocontest;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

/**
 * A horizontal scroll view with a shadow at each edge that shows while more content lies beyond
 * that edge.
 */
public class EdgeTransparentHorizontalScrollView extends HorizontalScrollView {

    private ImageView leftShadow;
    private ImageView rightShadow;

    public EdgeTransparentHorizontalScrollView(Context context) {
        super(context);
    }

    public EdgeTransparentHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EdgeTransparentHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setLeftShadow(ImageView shadow) {
        leftShadow = shadow;
        updateShadows();
    }

    public void setRightShadow(ImageView shadow) {
        rightShadow = shadow;
        updateShadows();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        updateShadows();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        updateShadows();
    }

    private void updateShadows() {
        if (leftShadow != null) {
            leftShadow.setVisibility(canScrollHorizontally(-1) ? View.VISIBLE : View.INVISIBLE);
        }
        if (rightShadow != null) {
            rightShadow.setVisibility(canScrollHorizontally(1) ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
