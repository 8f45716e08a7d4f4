/*
 * Builds the GET request that fetches a download item's URL so the server sends only the bytes not
 * yet on disk, by putting the resume offset in a Range header. DownloadTask creates this request
 * and handles its response.
 */
package com.zendalia.ssp.base.core.download;

import com.zendalia.ssp.base.core.download.model.DownloadItem;
import com.zendalia.ssp.base.core.frame.net.AbsNetTask;
import com.zendalia.ssp.base.core.frame.schedule.ITask;

import java.io.File;
import java.net.HttpURLConnection;

class DownloadRequestTask extends AbsNetTask {

    private DownloadItem item;

    DownloadRequestTask(DownloadItem item) {
        super(ReqType.Get);
        this.item = item;
    }

    @Override
    public ITask.LaunchMode getLaunchMode() {
        return ITask.LaunchMode.ADD_NEW;
    }

    @Override
    public String getTaskName() {
        return this.getClass().getSimpleName();
    }

    @Override
    protected byte[] getPostData() {
        return new byte[0];
    }

    @Override
    protected void setupConnection(HttpURLConnection connection) {
        //已知文件总大小时，以本地文件的实际长度作为续传起点
        if (item.getCurrentFileSize() != 0) {
            File file = new File(item.getSavePath());
            if (file.exists()) {
                item.setLocalFileSize(file.length());
            } else {
                item.setLocalFileSize(0);
            }
        }
        // With no total size recorded, the stored local size is used unchanged. An offset of 0
        // sends "bytes=0-", asking for the whole file, while 1500 sends "bytes=1500-".
        connection.setRequestProperty("Range", "bytes=" + item.getLocalFileSize() + "-");
    }

    @Override
    protected String getUrl() throws Exception {
        return item.getDownLoadUrl();
    }
}
