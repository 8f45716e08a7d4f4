/*
 * Callback that receives a loaded Bitmap along with the Context, its source URL string and a key.
 */
package com.zendalia.ssp.base.core.frame.callback;

import android.content.Context;
import android.graphics.Bitmap;

/**
 *  网络加载图片回调接口
 */
public interface ImageLoadCallback {

	public void onBitmapLoaded(Context context, String urlStr, String key, Bitmap bitmap);
}
