/*
 * Process-wide image loading front end built as a single-constant enum. Each display, preload and
 * download call first checks that the context is non-null and not a finishing activity, then
 * passes the request to one ImageFetcher (a GlideImageLoader). Requests with a finishing or null
 * context are dropped without any call to the fetcher. The class also keeps a list of CDN hosts
 * and a current host. changeCdnUrl rotates through that list, and getActualUrl rewrites URLs that
 * contain the "imagecdn.example" marker so they point at the current host.
 */
package cn.dradaria.neoshare.utils.imageloader;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.widget.ImageView;

import cn.dradaria.neoshare.constants.ApiConfig;
import cn.dradaria.neoshare.utils.NeoLog;

import com.bumptech.glide.Glide;

import java.util.List;

public enum ImageLoader {
    INSTANCE;

    private static final String TAG = "ImageLoader";
    private final String CDN_TAG;
    private ImageFetcher mImageFetcher;
    private Bitmap.Config mBitmapConfig;
    /**
     * Set by the first setCdnList call that passes a non-null list; read by changeCdnUrl and
     * getActualUrl.
     */
    private List<String> mCdnList;
    /**
     * Empty until changeCdnUrl picks a host; afterwards it is the prefix that getActualUrl puts in
     * front of rewritten URLs.
     */
    private String mCurrentUrl;

    private ImageLoader() {
        this.CDN_TAG = "imagecdn.example";
        this.mImageFetcher = new GlideImageLoader();
        this.mBitmapConfig = Bitmap.Config.RGB_565;
    }

    public void clearMemoryCache(Context context) {
        Glide.get(context).clearMemory();
    }

    /**
     * The level is passed to Glide unchanged, for example a value received in a component's
     * onTrimMemory callback.
     */
    public void trimMemoryCache(Context context, int level) {
        Glide.get(context).trimMemory(level);
    }

    /**
     * When the context is null or finishing, the fetcher is never called, so the callback is not
     * invoked either.
     */
    public void displayImage(Context context, ImageView imageView, String url,
                             DisplayOptions options, LoadCallback loadCallback) {
        if(!this.contextFinishing(context)) {
            this.mImageFetcher.displayUrl(context, imageView, url, options, loadCallback);
        }
    }

    /**
     * Same guard as displayImage, but the request goes to the fetcher's displayBitmap instead of
     * displayUrl.
     */
    public void displayImageNoMemory(Context context, ImageView imageView,
                                     String url, DisplayOptions options, LoadCallback loadCallback) {
        if(!this.contextFinishing(context)) {
            this.mImageFetcher.displayBitmap(context, imageView, url, options, loadCallback);
        }
    }

    public void displayImage(Context context, ImageView imageView, int resId,
                             DisplayOptions options, LoadCallback loadCallback) {
        if(!this.contextFinishing(context)) {
            this.mImageFetcher.displayResource(context, imageView, resId, options, loadCallback);
        }
    }

    public void displayGif(Context context, ImageView imageView, String url,
                           DisplayOptions options, LoadCallback loadCallback) {
        if(!this.contextFinishing(context)) {
            this.mImageFetcher.displayGif(context, imageView, url, options, loadCallback);
        }
    }

    /**
     * Returns null when the context is null or finishing; otherwise it returns whatever the
     * fetcher's synchronous load produces and blocks for as long as that load takes.
     */
    public Bitmap downloadOnly(Context context, String url, int width,
                               int height) {
        return this.contextFinishing(context) ? null : this.mImageFetcher.loadBitmapSync(context, url, width, height);
    }

    public void preload(Context context, String url, DisplayOptions options,
                        LoadCallback loadCallback) {
        if(!this.contextFinishing(context)) {
            this.mImageFetcher.preload(context, url, options, loadCallback);
        }
    }

    /**
     * Activity.isDestroyed exists only from API 17 (JELLY_BEAN_MR1), so on older versions this
     * reports false.
     */
    private boolean assertDestroyed(Activity activity) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed();
    }

    /**
     * Gated on the same API level, so on versions below API 17 an activity is never treated as
     * finishing here.
     */
    private boolean assertFinishing(Activity activity) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isFinishing();
    }

    private boolean contextDestroyed(Context context) {
        // A null context counts as destroyed, and contexts that are not activities, such as the
        // application context, never do. The FragmentActivity branch gives the same answer as the
        // Activity branch, because FragmentActivity is an Activity.
        return context == null || context instanceof FragmentActivity && this.assertDestroyed((FragmentActivity) context) || context instanceof Activity && this.assertDestroyed((Activity) context);
    }

    private boolean contextFinishing(Context context) {
        // Gate for every display and load call: null counts as finishing, so the call is skipped,
        // while non-activity contexts always pass.
        return context == null || context instanceof FragmentActivity && this.assertFinishing((FragmentActivity) context) || context instanceof Activity && this.assertFinishing((Activity) context);
    }

    public void clearDiskCache(Context context) {
        this.mImageFetcher.clearDiskCache(context);
    }

    public Bitmap.Config getBitmapConfig() {
        return this.mBitmapConfig;
    }

    /**
     * Only the exact strings "ARGB_8888" and "RGB_565" change the config; any other value,
     * including null, leaves the previous config in place.
     */
    public void setBitmapConfig(String bitmapConfig) {
        NeoLog.i("ImageLoader", "setBitmapConfig:" + bitmapConfig);
        if("ARGB_8888".equals(bitmapConfig)) {
            NeoLog.i("ImageLoader", "setBitmapConfig ARGB_8888");
            this.mBitmapConfig = Bitmap.Config.ARGB_8888;
        } else if("RGB_565".equals(bitmapConfig)) {
            NeoLog.i("ImageLoader", "setBitmapConfig RGB_565");
            this.mBitmapConfig = Bitmap.Config.RGB_565;
        }

    }

    /**
     * Only the first non-null list is kept; later calls are ignored, even with a different list.
     */
    public void setCdnList(List<String> cdnList) {
        if(this.mCdnList == null) {
            this.mCdnList = cdnList;
        }

    }

    /**
     * Advances the current host to the next entry in the CDN list, wrapping around the end.
     * Example with list [A, B, C]: the first call picks A without looking at oldUrl, a failing URL
     * containing A then selects B, and one containing C wraps to A. Nothing changes when oldUrl is
     * empty, the list is missing or empty, or oldUrl does not contain the current host. A stale
     * URL pointing at an older host therefore cannot skip past the host now in use.
     */
    public synchronized void changeCdnUrl(String oldUrl) {
        if(!TextUtils.isEmpty(oldUrl) && this.mCdnList != null && this.mCdnList.size() > 0) {
            int index;
            if(TextUtils.isEmpty(this.mCurrentUrl)) {
                this.mCurrentUrl = this.mCdnList.get(0);
                NeoLog.i("ImageLoader", "changeCdnUrl 11 mCurrentUrl:" + this.mCurrentUrl);
            } else if(oldUrl.contains(this.mCurrentUrl)) {
                index = -1;

                int i;
                // Takes the first list entry that occurs in oldUrl; the rotation starts from that
                // position, which is not necessarily the entry equal to mCurrentUrl.
                for(i = 0; i < this.mCdnList.size(); ++i) {
                    if(oldUrl.contains(this.mCdnList.get(i))) {
                        index = i;
                        break;
                    }
                }

                if(index >= 0) {
                    index = (index + 1) % this.mCdnList.size();
                    this.mCurrentUrl = this.mCdnList.get(index);
                    NeoLog.i("ImageLoader", "changeCdnUrl 22 mCurrentUrl:" + this.mCurrentUrl);
                }
            }
        }

    }

    /**
     * Returns oldUrl unchanged when it is empty, when no host has been chosen, or when it already
     * contains the current host.
     */
    public String getActualUrl(String oldUrl) {
        NeoLog.i("ImageLoader", "getActualUrl oldUrl:" + oldUrl);
        if(!TextUtils.isEmpty(oldUrl)) {
            // The first time a URL containing ApiConfig.staticCdnUrl is seen, a host is selected.
            // If that first host itself contains staticCdnUrl, a second call advances it, but only
            // when oldUrl also contains that host.
            if(this.mCdnList != null && this.mCdnList.size() > 0 && TextUtils.isEmpty(this.mCurrentUrl) && oldUrl.contains(ApiConfig.staticCdnUrl)) {
                this.changeCdnUrl(oldUrl);
                if(!TextUtils.isEmpty(this.mCurrentUrl) && this.mCurrentUrl.contains(ApiConfig.staticCdnUrl)) {
                    this.changeCdnUrl(oldUrl);
                }
            }

            // Everything up to and including the "imagecdn.example" marker is dropped and replaced
            // by mCurrentUrl, so the host entry has to carry any scheme itself. Example: with
            // mCurrentUrl "X", "...imagecdn.example/a.png" becomes "X/a.png".
            if(!TextUtils.isEmpty(this.mCurrentUrl) && !oldUrl.contains(this.mCurrentUrl)) {
                int index = oldUrl.indexOf("imagecdn.example");
                if(index > -1) {
                    index += "imagecdn.example".length();
                    // After adding the marker length, the index is never negative; the upper bound
                    // leaves a URL that ends exactly at the marker unchanged.
                    if(index >= 0 && index < oldUrl.length()) {
                        String suffixUrl = oldUrl.substring(index);
                        oldUrl = this.mCurrentUrl + suffixUrl;
                    }
                }
            }

            NeoLog.i("ImageLoader", "getActualUrl newUrl:" + oldUrl);
        }

        return oldUrl;
    }
}
