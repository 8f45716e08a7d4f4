package com.zendalia.ssp.sdk.ad;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.zendalia.ssp.base.core.download.DownloadManager;
import com.zendalia.ssp.base.core.download.model.DownloadItem;
import com.zendalia.ssp.base.core.lockscreen.cache.AdCacheReader;
import com.zendalia.ssp.base.core.track.TrackManager;
import com.zendalia.ssp.sdk.callback.AdCallback;

import java.lang.ref.WeakReference;
import java.util.Collections;

/**
 * 静态 AdManager 的本地检测, APK 下载与点击上报.
 */
public class AdHelper {

    /**
     * 本地检测: the callback hears whether an ad for the slot is cached.
     */
    public static void check(Activity activity, AdSlot slot, AdCallback callback) {
        boolean cached = slot != null && AdCacheReader.getAd(slot.slotId) != null;
        if (callback != null) {
            callback.onResult(cached);
        }
    }

    public static void download(Activity activity, Class downloadClass, String apkPath, AdCallback callback, int netState) {
        DownloadItem item = new DownloadItem();
        item.setDownLoadUrl(apkPath);
        // -1 keeps the item's default network setting.
        if (netState != -1) {
            item.setNetType(netState);
        }
        start(activity, item, callback);
    }

    /**
     * @param dlType 下载类型, 2 表示下载完成后自动安装
     */
    public static void download(Activity activity, String apkPath, int dlType, AdCallback callback) {
        DownloadItem item = new DownloadItem();
        item.setDownLoadUrl(apkPath);
        item.setAutoInstall(dlType == 2);
        start(activity, item, callback);
    }

    private static void start(Activity activity, DownloadItem item, AdCallback callback) {
        boolean ok = activity != null && !TextUtils.isEmpty(item.getDownLoadUrl());
        if (ok) {
            DownloadManager.getInstance(new WeakReference<Context>(activity.getApplicationContext())).startDownload(item);
        }
        if (callback != null) {
            callback.onResult(ok);
        }
    }

    /**
     * 上报下载按钮的点击地址.
     */
    public static void click(Activity activity, String url, AdCallback callback) {
        boolean ok = !TextUtils.isEmpty(url);
        if (ok) {
            TrackManager.getInstance().reportHistory(Collections.singleton(url), "");
        }
        if (callback != null) {
            callback.onResult(ok);
        }
    }
}
