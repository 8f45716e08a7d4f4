/*
 * Loads images into views from a disk-backed byte cache or the network. load tags the view with
 * the URL, then applies cached bytes at once or downloads them on the shared image pool.
 * applyBytes posts to the UI thread, decodes, and binds only if the view's tag still equals the
 * URL, so a view that was reused for another URL drops the stale result. An ImageView gets the
 * Bitmap and its previous one, kept under the Config.sdkFlags tag, is recycled. Other views get
 * the Bitmap as a background, and GIF bytes bound for a GifView are passed through undecoded.
 * loadBytes and loadBitmap are synchronous variants that do not touch views.
 */
package com.zendalia.ssp.base.core.view.media;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.welvilio.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.welvilio.agent.android.instrumentation.Instrumented;
import com.zendalia.ssp.base.core.common.Config;
import com.zendalia.ssp.base.core.common.ResultCallback;
import com.zendalia.ssp.base.core.frame.net.AbsNetTask;
import com.zendalia.ssp.base.core.frame.net.response.NetResponse2;
import com.zendalia.ssp.base.core.frame.schedule.ITask;
import com.zendalia.ssp.base.core.frame.schedule.TaskScheduler2;
import com.zendalia.ssp.base.core.frame.schedule.TaskScheduler2.ThreadPool;
import com.zendalia.ssp.base.core.view.media.cache.ByteCache;
import com.zendalia.ssp.base.core.view.media.cache.DiskByteCache;
import com.zendalia.ssp.base.core.view.gif.GifView;
import com.zendalia.ssp.base.utils.IoUtils;
import com.zendalia.ssp.base.utils.Logger;
import com.zendalia.ssp.base.utils.SdkUtils;
import com.zendalia.ssp.base.utils.UrlUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * 图片加载
 *
 */
@Instrumented
public class ImageLoader2 {

    private static BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
    private static ThreadPool threadPool = TaskScheduler2.getPool("IMAGE_THREAD_POOL");
    private static ByteCache byteCache = new DiskByteCache();


    static {
        decodeOptions.inDither = false;
        decodeOptions.inPurgeable = true;
        decodeOptions.inInputShareable = true;
    }

    /**
     * Exposes the pool so other code can run work on the same image pool.
     */
    public static ThreadPool getThreadPool() {
        return threadPool;
    }

    /**
     * 读取图片
     *
     * @param url      图片url
     * @param callback 加载进度回调
     *
     */
    public static void load(final View view, final String url, final ResultCallback callback) {
        if (view == null || TextUtils.isEmpty(url)) {

            return;
        }

        // The tag is the key applyBytes compares against; a later load on the same view overwrites
        // it and so stops this load's result from being shown.
        view.setTag(url);

        // The cache read happens on the calling thread; only a null result leads to a download.
        byte[] bytes = byteCache.get(url);
        if (bytes != null) {
            //缓存里有
            applyBytes(view, url, bytes);
        } else {
            loadAsync(view, url, callback);
        }
    }

    private static void loadAsync(final View view, final String url, final ResultCallback callback) {
        Runnable runnable = new Runnable() {
            public void run() {

                byte[] potrait = downloadBytes(url, callback);

                // A failed or empty download leaves the view showing whatever it had.
                if (potrait == null || potrait.length == 0) {
                    return;
                }

                applyBytes(view, url, potrait);
            }
        };
        threadPool.execute(runnable);
    }

    /**
     * 下载bitmap  慎用 会消耗大量内存
     *
     * @param url 图片url
     *
     */
    public static Bitmap loadBitmap(String url) {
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
        byte[] potrait = new byte[0];

        try {
            if (TextUtils.isEmpty(url)) {
                return potrait;
            }

            potrait = byteCache.get(url);

            // Unlike ImageFetcher, this path downloads with no network-setting check.
            if (potrait == null || potrait.length <= 0) {
                // 从网络获取图片
                potrait = downloadBytes(url, callback);

            }
        } catch (OutOfMemoryError e) {
            // Clears the cache to free memory, then returns the bytes held so far.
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
            e.printStackTrace();
        }
        Logger.log("end connect cast " + (System.currentTimeMillis() - t));
        if (callback != null) {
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
                    byteCache.put(url, potrait);
                }
            }


        }
        return potrait;
    }

    /**
     * Returns null either for GIF data bound for a GifView or when BitmapFactory cannot decode the
     * bytes.
     */
    public static Bitmap decodeBitmap(View view, byte[] bytes) {
        Bitmap potrait = null;
        byte[] head = new byte[4];
        // Copies up to 4 bytes; a shorter array leaves the remaining head bytes zero.
        System.arraycopy(bytes, 0, head, 0, Math.min(bytes.length, 4));
        // The 4-byte header is turned into hex for the signature check below.
        String hex = UrlUtils.toHex(head);//魔数转16进制  gif 47494638
        // GifView 中的 gif 不解码为 bitmap
        if (!hex.equalsIgnoreCase("47494638") || view.getClass() != GifView.class) {
            potrait = BitmapFactoryInstrumentation.decodeByteArray(bytes, 0, bytes.length, decodeOptions);
        }

        return potrait;
    }

    @SuppressLint("NewApi")
    private static void applyBytes(final View view, final String url, final byte[] bytes) {
        // A view without a tag is ignored; load always sets one before reaching here.
        if (view == null || view.getTag() == null || TextUtils.isEmpty(url) || bytes == null || bytes.length == 0) {
            return;
        }

        SdkUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Decoding runs on the UI thread, inside the posted Runnable.
                Bitmap potrait = decodeBitmap(view, bytes);
                Object o = view.getTag();
                // A tag that was cleared or replaced by a non-String means the view no longer
                // wants this image, so the new Bitmap is recycled unused.
                if (o == null || !(o instanceof String)) {
                    if (potrait != null) {
                        potrait.recycle();
                    }

                    return;
                }

                String u = (String) o;
                if (TextUtils.equals(u, url)) {

                    int sdk = android.os.Build.VERSION.SDK_INT;

                    if (potrait != null) {
                        if (view instanceof ImageView) {
                            Bitmap potrail_bitmap;
                            try {
                                // The cast can throw if something other than a Bitmap sits under
                                // that key; that case is ignored and the new image is still set.
                                potrail_bitmap = (Bitmap) view.getTag(Config.sdkFlags);
                                if (potrail_bitmap != null && !potrail_bitmap.isRecycled()) {
                                    potrail_bitmap.recycle();
                                }
                            } catch (Exception e) {
                                // 旧图回收失败时忽略
                            }
                            ((ImageView) view).setImageBitmap(potrait);
                            // Stores the new Bitmap so the next apply on this view can recycle it.
                            view.setTag(Config.sdkFlags, potrait);
                        } else {
                            // setBackground exists only from API 16, so older devices use
                            // setBackgroundDrawable.
                            if (sdk < 16){
                            view.setBackgroundDrawable(new BitmapDrawable(potrait));
                              }else{
                            view.setBackground(new BitmapDrawable(potrait));
                         }
                        }
                    } else {
                        // A null Bitmap with a GifView means raw GIF data, which is handed over at
                        // the view's measured size; any other undecodable data is dropped.
                        if (view instanceof GifView) {
                            GifView gifView = (GifView) view;
                            gifView.setSize(view.getMeasuredWidth(), view.getMeasuredHeight());
                            gifView.setGifImage(bytes);
                        }
                    }
                } else {
                    // The view now shows a different URL, so this Bitmap is recycled rather than
                    // bound.
                    if (potrait != null) {
                        potrait.recycle();
                    }
                }
            }
        });
    }
}
