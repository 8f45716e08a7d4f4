package com.zendalia.ssp.sdk.callback;

/**
 * 静态 AdManager 接口 (检测, 下载, 点击) 的结果回调.
 */
public interface AdCallback {
    void onResult(boolean success);
}
