package com.zendalia.ssp.base.core.frame.callback;

/**
 * 接入方注册到 AdManager 的回调.
 */
public interface SdkCallback {
}
