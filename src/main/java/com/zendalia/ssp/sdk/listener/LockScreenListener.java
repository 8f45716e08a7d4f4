/*
 * Receives the lock-screen ad wrapper and its bitmap, which is null when the ad is reported
 * offline.
 */
package com.zendalia.ssp.sdk.listener;

import android.graphics.Bitmap;

import com.zendalia.ssp.sdk.ad.LockScreenAd2;

public interface LockScreenListener {
    /**
     * 锁屏广告图片加载后回调，广告失效时 isOnline 为 false
     */

    void onImageLoaded(LockScreenAd2.LockScreenAdInfo adData, Bitmap bitmap, boolean isOnline);
}
