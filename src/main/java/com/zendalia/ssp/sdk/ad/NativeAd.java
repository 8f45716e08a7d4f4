package com.zendalia.ssp.sdk.ad;

import com.zendalia.ssp.sdk.AdManager;

/**
 * 原生广告对象, 记录其推广应用的状态 (展示, 开始下载, 下载完成, 安装完成).
 */
public class NativeAd {
    private AdManager.AppDownloadState appState = AdManager.AppDownloadState.APP_SHOW;

    public void setAppState(AdManager.AppDownloadState state) {
        appState = state;
    }
}
