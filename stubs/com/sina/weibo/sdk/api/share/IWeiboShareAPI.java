package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Intent;

/**
 * Stand-in for the old Weibo share SDK (com.sina.weibo.sdk.api), which no registry serves in this
 * form (the served Weibo SDK has another API). The Weibo app is not on this device, so nothing is
 * ever sent: see IWeiboShareAPI.
 */
public interface IWeiboShareAPI {

    boolean registerApp();

    boolean isWeiboAppInstalled();

    boolean isWeiboAppSupportAPI();

    int getWeiboAppSupportAPI();

    boolean sendRequest(Activity activity, BaseRequest request);

    boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler);
}
