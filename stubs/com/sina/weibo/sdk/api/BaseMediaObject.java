package com.sina.weibo.sdk.api;

/**
 * Stand-in for the old Weibo share SDK (com.sina.weibo.sdk.api), which no registry serves in this
 * form (the served Weibo SDK has another API). The Weibo app is not on this device, so nothing is
 * ever sent: see IWeiboShareAPI.
 */
public abstract class BaseMediaObject {
    public String title;
    public String actionUrl;
}
