package com.zendalia.ssp.base.core.view;

import android.content.Context;
import android.widget.VideoView;

/**
 * 广告视频播放控件, 铺满父布局给出的大小.
 */
public class CustomVideoView extends VideoView {

    public CustomVideoView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
    }
}
