/*
 * Fetches image bytes by URL, checking a static in-memory byte cache first and going to the
 * network only when the stored network setting allows it. On a cache miss, loadBytes reads
 * AdCache's version value and asks NetworkUtils whether a request is allowed. downloadBytes then
 * performs a blocking GET on the caller's thread, reports progress codes through the callback and
 * caches any non-empty body. loadBitmap decodes that result into a full Bitmap.
 */
package com.zendalia.ssp.base.core.view.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.welvilio.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.welvilio.agent.android.instrumentation.Instrumented;
import com.zendalia.ssp.base.core.ad.request.AdCache;
import com.zendalia.ssp.base.core.common.ResultCallback;
import com.zendalia.ssp.base.core.frame.net.AbsNetTask;
import com.zendalia.ssp.base.core.frame.net.response.NetResponse2;
import com.zendalia.ssp.base.core.frame.schedule.ITask;
import com.zendalia.ssp.base.core.frame.schedule.TaskScheduler2;
import com.zendalia.ssp.base.core.frame.schedule.TaskScheduler2.ThreadPool;
import com.zendalia.ssp.base.core.view.media.cache.ByteCache;
import com.zendalia.ssp.base.core.view.media.cache.MemoryByteCache;
import com.zendalia.ssp.base.utils.IoUtils;
import com.zendalia.ssp.base.utils.Logger;
import com.zendalia.ssp.base.utils.NetworkUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * 图片加载，网络条件允许时才从网络获取
 *
 */
@Instrumented
public class ImageFetcher {

    private static BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
    private static ThreadPool threadPool = TaskScheduler2.getPool("IMAGE_THREAD_POOL");
    /**
     * Shared by every caller in the process; loadBytes clears it when it runs out of memory.
     */
    private static ByteCache byteCache = new MemoryByteCache();


    static {
        decodeOptions.inDither = false;
        decodeOptions.inPurgeable = true;
        decodeOptions.inInputShareable = true;
    }



    /**
     * 下载bitmap  慎用 会消耗大量内存
     *
     * @param url 图片url
     *
     */
    public static Bitmap loadBitmap(String url) {
        // Blocks the calling thread on a cache miss; null or empty bytes yield a null Bitmap.
        byte[] bytes = loadBytes(url, null);
        return bytes != null && bytes.length > 0 ? BitmapFactoryInstrumentation.decodeByteArray(bytes, 0, bytes.length) : null;
    }

    /**
     * 读取图片的字节
     *
     * @param url      图片url
     * @param callback 加载进度回调
     *
     */
    public static byte[] loadBytes(String url, ResultCallback callback) {
        // Returned unchanged for an empty URL.
        byte[] potrait = new byte[0];

        try {
            if (TextUtils.isEmpty(url)) {
                return potrait;
            }

            potrait = byteCache.get(url);
            Logger.log("data :" + potrait);

            // A null or empty cache result counts as a miss.
            if (potrait == null || potrait.length <= 0) {
                // 从网络获取图片
                Logger.log("loadFromNet");
                int netType = AdCache.getInstance().version;

                Logger.log("---getByteArray checkNet netType:" + netType);
                // A value of 0 skips the network entirely, so on a miss the cache's null or empty
                // result is returned as is.
                if (netType != 0) {
                    boolean isRequest = NetworkUtils.isRequestAllowed(netType);
                    Logger.log("---getByteArray checkNet isRequest:" + isRequest);
                    if (isRequest) {
                        potrait = downloadBytes(url, callback);
                    }
                }

            }
        } catch (OutOfMemoryError e) {

            // Drops every cached entry to free memory; the method then returns whatever potrait
            // held when the error hit.
            byteCache.clear();
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return potrait;
    }



    /**
     * 从网络加载图片
     *
     * @param url      图片url
     * @param callback 加载进度回调
     *
     */
    private static byte[] downloadBytes(final String url, ResultCallback callback) {
        byte[] potrait = new byte[0];

        long t = System.currentTimeMillis();
        Logger.log("start connect ");
        if (callback != null) {
            // Callback codes arrive in a fixed order: 4 before connecting, 5 after the connect
            // attempt, then 6 and 7 around reading the body.
            callback.onResult(4);
        }
        NetResponse2 netResponse = null;
        try {
            netResponse = new NetResponse2(new AbsNetTask(AbsNetTask.ReqType.Get) {
                @Override
                public ITask.LaunchMode getLaunchMode() {
                    return ITask.LaunchMode.ADD_NEW;
                }

                @Override
                public String getTaskName() {
                    return "ImageLoader";
                }

                @Override
                protected byte[] getPostData() {
                    return new byte[0];
                }

                @Override
                protected String getUrl() throws Exception {
                    return url;
                }

                @Override
                protected void setupConnection(HttpURLConnection urlConnection) {

                }
            }.connect(url));
        } catch (Exception e) {
            // Connection errors are swallowed; netResponse stays null, so the empty array is
            // returned and nothing is cached.
            e.printStackTrace();
        }
        Logger.log("end connect cast " + (System.currentTimeMillis() - t));
        if (callback != null) {
            // Sent even when the connection failed, so a callback receives 5 without 6 or 7 on
            // failure.
            callback.onResult(5);
        }
        if (netResponse != null) {

            InputStream responseStream = netResponse.getInputStream();
            if (responseStream != null) {

                long s = System.currentTimeMillis();
                Logger.log("start loadImageDate ");
                if (callback != null) {
                    callback.onResult(6);
                }
                potrait = IoUtils.readBytes(responseStream);
                Logger.log("end loadImageDate cast " + (System.currentTimeMillis() - s));
                if (callback != null) {
                    callback.onResult(7);
                }
                // 关闭链接
                netResponse.close();
                if (potrait != null && potrait.length > 0) {
                    // Only non-empty bodies are cached, so a failed or empty download is retried
                    // on the next call.
                    byteCache.put(url, potrait);
                }
            }


        }
        return potrait;
    }

}
