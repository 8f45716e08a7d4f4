package com.sina.weibo.sdk.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.exception.WeiboException;

/**
 * Stand-in for the old Weibo SDK (the served Weibo SDK has another API). Weibo's servers are a
 * sign-in service that is not rebuilt and not reachable from here: a request without an access
 * token is refused, any other fails as unreachable, on the main thread as the SDK answers.
 */
public class AsyncWeiboRunner {

    public AsyncWeiboRunner(Context context) {
    }

    public void requestAsync(String url, WeiboParameters params, String httpMethod, final RequestListener listener) {
        final String reason = params.get("access_token") == null ? "no access token" : "Weibo is not reachable: " + url;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onWeiboException(new WeiboException(reason));
            }
        });
    }
}
