/*
 * Image view whose height follows its width: when a non-zero width-to-height ratio is set, it
 * keeps the width measured by its parent class and sets the height to width divided by the ratio.
 */
package cn.dradaria.neoshare.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

import cn.dradaria.neoshare.utils.NeoLog;

public class AspectRatioImageView extends ShapeImageView {

    private float aspectRatio = 0;

    public AspectRatioImageView(Context context) {
        super(context);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * 调用源码时请根据图片尺寸设置宽高比，图片的宽/图片高度
     */
    public void setAspectRatio(float ratio) {
        NeoLog.debug("fuckingRatio", " +" + ratio);
        // Takes effect at the next measure pass; this method does not request a layout.
        aspectRatio = ratio;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // A ratio of zero keeps the parent class's measurement. Otherwise, for example, width 1080
        // with ratio 1.5 gives a height of 720.
        if (aspectRatio != 0) {
            int widthMeasured = getMeasuredWidth();
            int heightMeasured = (int) (widthMeasured / aspectRatio);
            setMeasuredDimension(widthMeasured, heightMeasured);
        }
    }

}
