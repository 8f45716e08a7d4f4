package cn.dradaria.oauthsdk;

import cn.dradaria.oauthsdk.response.OAuthCallBack;

/**
 * Binder side of IOAuthCallBack that hands each result to the caller's OAuthCallBack; subclasses
 * decide what each callback does.
 */
public abstract class OAuthCallBackAdapter extends IOAuthCallBack.Stub {

    protected OAuthCallBack mOAuthBack;

    public OAuthCallBackAdapter(OAuthCallBack callback) {
        mOAuthBack = callback;
    }
}
