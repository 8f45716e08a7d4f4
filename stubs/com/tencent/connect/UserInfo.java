package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

/**
 * Stand-in for the QQ Connect SDK (not served by a registry): the profile request of a QQ login.
 * QQ's servers are not reachable from here; a token that is not valid is refused as QQ would.
 */
public class UserInfo {
    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    public void getUserInfo(IUiListener listener) {
        if (!token.isSessionValid()) {
            listener.onError(new UiError(-3, "the access token is not valid", null));
        } else {
            listener.onError(new UiError(-2, "the QQ server is not reachable", null));
        }
    }
}
