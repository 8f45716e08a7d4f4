/*
 * Describes one download request: a random UUID, the URL, a file name derived from that URL, a
 * save path and an expected size, along with a fresh AdData for ad statistics.
 */
package com.zendalia.ssp.base.core.download.model;

import android.text.TextUtils;

import com.zendalia.ssp.base.core.ad.request2.AdData;
import com.zendalia.ssp.base.utils.UrlUtils;

import java.util.UUID;

/**
 * 下载会话
 */

public class DownloadSession {
    /**
     * 下载广告数据
     */
    public AdData stats = null;
    private String uuid;
    private String url;
    private String fileName;
    private String savePath;
    private long size;

    public DownloadSession(String downloadURL, long size) {
        setUuid(UUID.randomUUID().toString());
        setUrl(downloadURL);
        // Must run after setUuid, because a null path makes setSavePath build the default name
        // from uuid.
        setSavePath(null);
        setFileName(UrlUtils.buildFileName(downloadURL));
        setSize(size);
        stats = new AdData();
    }

    public void setUuid(String pUuid) {
        uuid = pUuid;
    }

    public void setSize(long pSize) {
        size = pSize;
    }

    public void setFileName(String pFileName) {
        fileName = pFileName;
    }

    public String getSavePath() {
        return savePath;
    }

    public void setSavePath(String pSavePath) {
        // A null or empty path falls back to a file name built from the session's UUID, so each
        // session gets its own distinct default.
        if (!TextUtils.isEmpty(pSavePath)) {
            savePath = pSavePath;
        } else {
            savePath = UrlUtils.buildFileName(uuid);
        }
    }

    public String getUrl() {
        return url;
    }

    private void setUrl(String pUrl) {
        url = pUrl;
    }
}
