/*
 * Callback that receives a loaded lock-screen ad, its bitmap, and whether it is video.
 */
package com.zendalia.ssp.sdk.inf;

import android.graphics.Bitmap;

public interface LockScreenAdListener {
    void onAdLoaded(LockScreenAd.LockScreenResponse response, Bitmap bitmap, boolean isvideo);
}
