package com.zendalia.ssp.base.core.download.callback;

import com.zendalia.ssp.base.core.download.model.DownloadItem;

/**
 * 下载的回调监听
 */
public interface TaskListener {
    /**
     * 任务开始回调
     *
     * @param task 当前下载的任务
     */
    void onStart(DownloadItem task);

    /**
     * 任务出错回调
     *
     * @param task 当前下载的任务
     */
    void onError(DownloadItem task, int errorCode, String errorMsg);

    /**
     * 任务暂停
     *
     * @param task 当前下载的任务
     */
    void onPause(DownloadItem task);

    /**
     * 任务删除
     *
     * @param task 当前下载的任务
     */
    void onCancel(DownloadItem task);

    /**
     * 任务下载完毕
     *
     * @param task 当前下载的任务
     */
    void onComplete(DownloadItem task);
}
