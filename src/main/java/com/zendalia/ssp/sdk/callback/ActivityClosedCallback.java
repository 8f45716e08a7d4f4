package com.zendalia.ssp.sdk.callback;

/**
 * 接入方 Activity 关闭回调.
 */
public interface ActivityClosedCallback {
    void onActivityClosed();
}
