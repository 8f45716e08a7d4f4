package com.zendalia.ssp.sdk.inf;

/**
 * 广告模块有新版本可用时的回调.
 */
public interface AdUpgradeListener {
    /**
     * @param name 模块版本名
     * @param path 已下载的模块文件
     */
    void upgradeAvailable(String name, String path);
}
