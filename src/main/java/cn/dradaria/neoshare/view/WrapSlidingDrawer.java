/*
 * Measures a SlidingDrawer so that it wraps its handle and content instead of filling the space
 * offered, while keeping the topOffset gap. Both constructors read the android orientation
 * attribute, where 1 is the default and means vertical, and the topOffset dimension. onMeasure
 * measures the handle first and gives the content whatever remains along the drawer's axis after
 * the handle and offset. The drawer's size is then their sum along that axis and the larger of the
 * two across it.
 */
package cn.dradaria.neoshare.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SlidingDrawer;

/**
 * The extension of {@link SlidingDrawer}. that it wraps the content and handle
 * to measuredWidth and measureHeight,and also keep the topOffset feature of
 * {@link SlidingDrawer}.
 */
public class WrapSlidingDrawer extends SlidingDrawer {
    private int topOffset;
    private boolean isVertical;

    public WrapSlidingDrawer(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        // Read straight from the AttributeSet, so only a value written in the layout XML counts;
        // when it is absent the drawer is treated as vertical.
        final int orientation = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "orientation", 1);
        // Styled lookup of topOffset using defStyle; a missing value reads as 0 pixels, and
        // recycle hands the array back, so it must not be read afterwards.
        final TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.topOffset }, defStyle, 0);
        this.topOffset = a.getDimensionPixelSize(0, 0);
        a.recycle();
        this.isVertical = (orientation == 1);
    }

    public WrapSlidingDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
        final int orientation = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "orientation", 1);
        final TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.topOffset });
        this.topOffset = a.getDimensionPixelSize(0, 0);
        a.recycle();
        this.isVertical = (orientation == 1);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
        View handle = getHandle();
        View content = getContent();

        // The handle is measured first because its measured size is subtracted from the space
        // offered to the content.
        measureChild(handle, widthMeasureSpec, heightMeasureSpec);

        int width;
        int height;

        if (isVertical) {
            // Example: with at most 1000 px offered, an 80 px handle and a topOffset of 20, the
            // content may take up to 900 px in the parent's mode; if it measures 600, the drawer
            // reports 600 + 20 + 80 = 700.
            int contentHeightSpec = heightSpecSize - handle.getMeasuredHeight() - topOffset;
            content.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(contentHeightSpec, heightSpecMode));

            height = content.getMeasuredHeight() + topOffset + handle.getMeasuredHeight();
            width = content.getMeasuredWidth() > handle.getMeasuredWidth() ? content.getMeasuredWidth()
                : handle.getMeasuredWidth();
        } else {
            // Mirrors the vertical case, with topOffset subtracted along the width.
            int contentWidthSpec = widthSpecSize - handle.getMeasuredWidth() - topOffset;
            getContent().measure(MeasureSpec.makeMeasureSpec(contentWidthSpec, widthSpecMode), heightMeasureSpec);

            width = content.getMeasuredWidth() + handle.getMeasuredWidth() + topOffset;
            height = content.getMeasuredHeight() > handle.getMeasuredHeight() ? content.getMeasuredHeight()
                : handle.getMeasuredHeight();
        }

        setMeasuredDimension(width, height);
    }
}
