package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

/**
 * Stand-in for the old Weibo SDK's single sign-on (a sign-in service that is not rebuilt; the
 * served Weibo SDK has another API). The Weibo app that would authorize is not on this device and
 * its web page is not reachable, so an authorization ends in onWeiboException.
 */
public class SsoHandler {
    private final AuthInfo authInfo;

    public SsoHandler(Activity activity, AuthInfo authInfo) {
        this.authInfo = authInfo;
    }

    public void authorize(WeiboAuthListener listener) {
        listener.onWeiboException(new WeiboException("Weibo cannot authorize app " + authInfo.getAppKey() + " here"));
    }

    /** No Weibo screen was started, so no result of one comes back. */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
