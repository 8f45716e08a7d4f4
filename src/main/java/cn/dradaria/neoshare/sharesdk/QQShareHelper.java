/*
 * Builds the request Bundle for the Tencent SDK's QQ and Qzone share calls and hands it to the SDK
 * on the main thread, together with the caller's IUiListener. Both public methods fill the same
 * keys from a ForwardInfo and turn a file: image URI into a bare path. Each then creates a Tencent
 * instance, keeps it in the tencent field and posts the share call through a main-looper Handler.
 * The only difference is the image: Qzone gets a string list, while QQ gets the first entry as a
 * single string. The SDK reports the result to the listener, so outcomes go back to the caller and
 * not to this class.
 */
package cn.dradaria.neoshare.sharesdk;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import cn.dradaria.neoshare.utils.NeoLog;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class QQShareHelper {

    private static final String TAG = QQShareHelper.class.getSimpleName();
    /**
     * Set by each share call just before posting, and read by the posted runnable. A later call on
     * the same helper replaces it.
     */
    private Tencent tencent;

    public void shareToQZone(Context context, ForwardInfo info, final IUiListener listener) {
        NeoLog.debug(TAG, "shareToQQZone info:" + info);
        // The weak reference lets the context be collected while the share is pending. It is
        // checked before the SDK instance is created. The posted runnable casts whatever it holds
        // to Activity, so callers must pass an Activity.
        final WeakReference<Context> weakContext = new WeakReference<Context>(context);

        final Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", info.getTitle());
        // A null description is sent as an empty summary rather than leaving the key out.
        if (info.getDescription() != null) {
            params.putString("summary", info.getDescription());
        } else {
            params.putString("summary", "");
        }
        params.putString("targetUrl", info.getTargetUrl());

        ArrayList<String> imageUrl = new ArrayList<String>();
        String imageUri = info.getImageUrl();
        if (!TextUtils.isEmpty(imageUri)) {
            Uri uri = Uri.parse(imageUri);
            NeoLog.debug(TAG, "shareToQQZone uri:"+uri);
            NeoLog.debug(TAG, "shareToQQZone scheme:"+uri.getScheme());
            NeoLog.debug(TAG, "shareToQQZone path:"+uri.getPath());
            if("file".equals(uri.getScheme())) {
                imageUrl.add(uri.getPath());
            } else {
                imageUrl.add(imageUri);
            }
            NeoLog.debug(TAG, "shareToQQZone ImageUrl:"+info.getImageUrl());

            // Qzone takes the image as a string list. With no image URL the key is left out
            // entirely.
            params.putStringArrayList("imageUrl", imageUrl);
        }
        if (weakContext.get() != null) {
            tencent = Tencent.createInstance("YOUR_QQ_APP_ID", weakContext.get());
            // The SDK call is posted to the main looper so it runs on the UI thread, even when
            // this method is called from a background thread.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    tencent.shareToQzone((Activity) weakContext.get(), params, listener);
                }
            });
        }
    }

    public void shareToQQ(Context context,ForwardInfo info, final IUiListener listener) {
        NeoLog.debug(TAG, "shareToQQ info:" + info);
        final WeakReference<Context> weakContext = new WeakReference<Context>(context);
        final Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", info.getTitle());
        if (info.getDescription() != null) {
            params.putString("summary", info.getDescription());
        } else {
            params.putString("summary", "");
        }
        params.putString("targetUrl", info.getTargetUrl());

        ArrayList<String> imageUrl = new ArrayList<String>();
        String imageUri = info.getImageUrl();
        if (!TextUtils.isEmpty(imageUri)) {
            Uri uri = Uri.parse(imageUri);
            NeoLog.debug(TAG, "shareToQQ uri:"+uri);
            NeoLog.debug(TAG, "shareToQQ scheme:"+uri.getScheme());
            NeoLog.debug(TAG, "shareToQQ path:"+uri.getPath());
            if("file".equals(uri.getScheme())) {
                imageUrl.add(uri.getPath());
            } else {
                imageUrl.add(imageUri);
            }
            NeoLog.debug(TAG, "shareToQQ ImageUrl:"+info.getImageUrl());

            if (imageUrl != null && imageUrl.size() > 0) {
                // Unlike Qzone, QQ takes a single image string, so only the first and only entry
                // is used.
                params.putString("imageUrl", imageUrl.get(0));
                NeoLog.debug(TAG, "urls="+imageUrl.get(0));
            }
        }
        if (weakContext.get() != null) {
            tencent = Tencent.createInstance("YOUR_QQ_APP_ID", weakContext.get());
            NeoLog.debug(TAG, "openId: " + tencent.getOpenId());
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    tencent.shareToQQ((Activity) weakContext.get(), params, listener);
                }
            });
        }
    }



}
