/*
 * Streams a download into its save file and resumes where an earlier attempt stopped. createTask
 * supplies the ranged GET request, and onResponse checks the response's ETag against the one
 * stored on the item, using the URL when the server sends none. A mismatch resets both sizes and
 * calls execute() again. The body is written from the item's local size onward for as long as the
 * item's state stays 1, so setting any other state stops the loop. States 3, 4 and 7 end the run
 * as paused; otherwise the written size must equal the total.
 */
package com.zendalia.ssp.base.core.download;

import android.text.TextUtils;

import com.zendalia.ssp.base.core.download.model.DownloadItem;
import com.zendalia.ssp.base.core.download.callback.TaskCallback;
import com.zendalia.ssp.base.core.frame.net.AbsNetRequest;
import com.zendalia.ssp.base.core.frame.net.AbsNetTask;
import com.zendalia.ssp.base.core.frame.net.response.NetResponse2;
import com.zendalia.ssp.base.utils.IoUtils;
import com.zendalia.ssp.base.utils.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class DownloadTask extends AbsNetRequest {

    private DownloadItem item;
    private TaskCallback listener;

    DownloadTask(DownloadItem item) {
        this.item = item;
    }

    public void setListener(TaskCallback listener) {
        this.listener = listener;
    }

    @Override
    protected AbsNetTask createTask() {
        return new DownloadRequestTask(item);
    }

    @Override
    public void onResponse(NetResponse2 response) throws Exception {
        BufferedInputStream bis = null;
        RandomAccessFile is = null;
        try {
            String eTag;
            try {
                // If reading the header throws, the tag becomes empty and then falls back to the
                // download URL below, so a server without ETags always matches on URL.
                eTag = response.getConnection().getHeaderField("ETag");
            } catch (Exception pE) {
                pE.printStackTrace();
                eTag = "";
            }
            long fileSize = response.getContentLength();
            if (TextUtils.isEmpty(eTag)) {
                eTag = item.getDownLoadUrl();
            }
            // A total of 0 means this is the first response for the item. Its content length
            // becomes the total and its tag is stored as the reference for later resumes.
            if (item.getCurrentFileSize() == 0) {
                item.setCurrentFileSize(fileSize);
                item.setETag(eTag);
            } else if (!eTag.equals(item.getETag())) {
                item.setCurrentFileSize(0);
                item.setLocalFileSize(0);
                Logger.warn("reDownLoad");
                execute();
                return;
            }
            // Any code other than 206 means the server ignored the Range header and is sending the
            // whole file, so writing restarts at offset 0.
            if (response.getResponseCode() != 206) {
                item.setLocalFileSize(0);
                item.setCurrentFileSize(fileSize);
            }
            File f = new File(item.getSavePath());
            // RandomAccessFile does not truncate, so a shorter new download would leave stale
            // trailing bytes from the old file unless the file is deleted first.
            if (item.getLocalFileSize() == 0 && f.exists()) {
                if (f.delete()) {
                    Logger.info("删除文件成功");
                } else {
                    Logger.error("删除文件失败");
                }
            }

            notifyStart(item);
            //下载中状态
            item.setCurrentState(1);
            is = new RandomAccessFile(f, "rwd");
            bis = new BufferedInputStream(response.getInputStream());
            byte[] buffer = new byte[2 * 1024];
            int readNum;
            long old = 0;
            // Writing starts at the resume offset, which is 0 for a fresh file.
            is.seek(item.getLocalFileSize());
            while ((readNum = bis.read(buffer)) != -1
                    && item.getCurrentState() == 1) {
                is.write(buffer, 0, readNum);
                item.setLocalFileSize(item.getLocalFileSize() + readNum);
                // Progress is reported at most once per second. Because old starts at 0, the first
                // chunk reports at once.
                if ((System.currentTimeMillis() - old) > 1000) {
                    notifyProgress(item);
                    old = System.currentTimeMillis();
                }
            }
            switch (item.getCurrentState()) {
                case 3:
                case 4:
                case 7:
                    notifyPaused(item);
                    break;
                default:
                    // A total of 1000 with 1000 bytes written completes. If the stream ended after
                    // 600 bytes, the run is reported as error -8.
                    if (item.getCurrentFileSize() != 0
                            && item.getCurrentFileSize() == item.getLocalFileSize()) {
                        notifyComplete(item);
                    } else {
                        notifyError(-8, "File Size Cannot Match !");
                    }
                    break;
            }
        } catch (IOException e) {
            notifyError(-8, "下载失败 : " + Logger.getStackTraceString(e));
            e.printStackTrace();
        } finally {
            IoUtils.closeQuietly(bis, is);
        }
    }

    @Override
    public void onFailure(String pErrMsg, int pErrCode) {
        Logger.error("----- onErrorReceived -----");
        Logger.error("----- eroCode : " + pErrCode);
        Logger.error("----- eroMsg : " + pErrMsg);
        notifyError(-8, pErrMsg);
    }

    @Override
    public void onStatus(int pStatus) {

    }

    @Override
    public void onFinish() {
        Logger.error("----- onNetworkError -----");
    }

    private void notifyComplete(DownloadItem d) {
        d.setCurrentState(5);
        if (listener != null)
            listener.onCancel(d);
    }

    private void notifyProgress(DownloadItem d) {
        if (listener != null)
            listener.onPause(d);
    }

    private void notifyStart(DownloadItem d) {
        if (listener != null)
            listener.onStart(d);
    }

    private void notifyPaused(DownloadItem d) {
        if (listener != null)
            listener.onComplete(d);
    }

    /**
     * Whatever the cause, the error always marks this task's own item with state 8 before
     * notifying.
     */
    private void notifyError(int p, String msg) {
        item.setCurrentState(8);
        if (listener != null)
            listener.onError(item, p, msg);
    }
}
