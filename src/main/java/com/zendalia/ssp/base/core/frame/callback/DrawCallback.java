/*
 * Callback that hands over a Canvas so the listener can draw on it.
 */
package com.zendalia.ssp.base.core.frame.callback;

import android.graphics.Canvas;

/**
 * 画图回调监听
 */
public interface DrawCallback {
    void onDraw(Canvas canvas);
}
