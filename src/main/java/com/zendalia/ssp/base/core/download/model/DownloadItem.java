/*
 * Mutable state for one download, shared between the request that builds the Range header and
 * DownloadTask, which streams the body. localFileSize is the resume offset, currentFileSize the
 * expected total (0 until the first response sets it), and eTag the validator compared on each
 * resume. currentState carries the run's status: DownloadTask sets 1 while streaming, 5 on
 * completion and 8 on error, and treats 3, 4 and 7 as paused. Equality and hashing use only the
 * download URL, so two items with the same URL are treated as one in collections.
 */
package com.zendalia.ssp.base.core.download.model;

import android.app.Notification;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.zendalia.ssp.base.core.download.callback.TaskListener;

/**
 * 下载 Item 类
 */
public class DownloadItem {

    private String name;

    private String description;

    private String savePath;

    /**
     * Starts as "" rather than null, so equals and hashCode work before a URL is set.
     */
    private String downLoadUrl = "";

    private String deepLinkTracker;

    private String downloadPath;

    private TaskListener stateTracker;

    private String downloadedTracker;

    private String installedTracker;

    private String openTracker;

    private String clickTracker;

    private String reserve = "";

    private String extra;

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000, which is one day when read as milliseconds.
     */
    private long expirationTime = 1000 * 60 * 60 * 24;

    private String packageName;

    private int netType = 2;

    private boolean autoInstall = false;

    private String appIcon;

    //notification 的 Builder
    private Notification.Builder builder;

    //下载的文件的实际大小
    private long localFileSize;

    //文件总大小
    private long currentFileSize;

    //下载当前状态
    private int currentState;

    private String eTag;

    public String getAppIcon() {
        return appIcon;
    }

    public void setAppIcon(String appIcon) {
        this.appIcon = appIcon;
    }

    public void setDownloadPath(String pDownloadPath) {
        downloadPath = pDownloadPath;
    }

    public String getDownloadPath() {
        return downloadPath;
    }

    public TaskListener getStateTracker() {
        return stateTracker;
    }

    public void setStateTracker(TaskListener st) {
        stateTracker = st;
    }

    public int getNetType() {
        return netType;
    }

    public void setNetType(int pNetType) {
        netType = pNetType;
    }

    /**
     * Resolved lazily from the APK at savePath and cached in the field. An unreadable archive
     * yields "", which is still empty, so the next call tries again. A null context returns the
     * stored value unchanged, which may be null.
     */
    public String getPackageName(Context pContext) {
        if (TextUtils.isEmpty(packageName) && pContext != null) {
            setPackageName(readPackageName(pContext, savePath));
        }
        return packageName;
    }

    public void setPackageName(String pPackageName) {
        packageName = pPackageName;
    }

    public long getExpirationTime() {
        return expirationTime;
    }

    public void setExpirationTime(long pExpirationTime) {
        expirationTime = pExpirationTime;
    }

    public String getDownloadedTracker() {
        return downloadedTracker;
    }

    public void setDownloadedTracker(String pDownloadedTracker) {
        downloadedTracker = pDownloadedTracker;
    }

    public String getInstalledTracker() {
        return installedTracker;
    }

    public void setInstalledTracker(String pInstalledTracker) {
        installedTracker = pInstalledTracker;
    }

    public String getOpenTracker() {
        return openTracker;
    }

    public void setOpenTracker(String pOpenTracker) {
        openTracker = pOpenTracker;
    }

    public String getClickTracker() {
        return clickTracker;
    }

    public void setClickTracker(String pClickTracker) {
        clickTracker = pClickTracker;
    }

    public String getName() {
        return name;
    }

    public void setName(String pName) {
        name = pName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String pDescription) {
        description = pDescription;
    }

    public Notification.Builder getBuilder() {
        return builder;
    }

    public void setBuilder(Notification.Builder pBuilder) {
        builder = pBuilder;
    }

    public String getDownLoadUrl() {
        return downLoadUrl;
    }

    public void setDownLoadUrl(String pDownLoadUrl) {
        downLoadUrl = pDownLoadUrl;
    }

    public String getDeepLinkTracker() {
        return deepLinkTracker;
    }

    public void setDeepLinkTracker(String pDeepLinkTracker) {
        deepLinkTracker = pDeepLinkTracker;
    }

    public String getSavePath() {
        return savePath;
    }

    public void setSavePath(String pSavePath) {
        savePath = pSavePath;
    }

    public String getReserve() {
        return reserve;
    }

    public void setReserve(String pReserve) {
        reserve = pReserve;
    }

    public long getLocalFileSize() {
        return localFileSize;
    }

    public void setLocalFileSize(long pLocalFileSize) {
        localFileSize = pLocalFileSize;
    }

    public int getCurrentState() {
        return currentState;
    }

    public void setCurrentState(int pCurrentState) {
        currentState = pCurrentState;
    }

    public long getCurrentFileSize() {
        return currentFileSize;
    }

    public void setCurrentFileSize(long pCurrentFileSize) {
        currentFileSize = pCurrentFileSize;
    }

    public String getETag() {
        return eTag;
    }

    public void setETag(String pETag) {
        eTag = pETag;
    }

    /**
     * PackageManager.getPackageArchiveInfo parses the archive file without installing it and
     * returns null when it cannot read a package from it, in which case "" is returned.
     */
    private String readPackageName(Context pContext, String apkfile) {
        String pkgName = "";
        PackageManager pm = pContext.getPackageManager();
        PackageInfo pi = pm.getPackageArchiveInfo(apkfile, PackageManager.GET_ACTIVITIES);
        if (pi != null) {
            pkgName = pi.applicationInfo.packageName;
        }
        return pkgName;
    }

    @Override
    public String toString() {
        return "DownloadItem{" +
                "downLoadUrl='" + downLoadUrl + '\'' +
                ", description='" + description + '\'' +
                ", savePath='" + savePath + '\'' +
                ", downloadedTracker='" + downloadedTracker + '\'' +
                ", installedTracker='" + installedTracker + '\'' +
                ", openTracker='" + openTracker + '\'' +
                ", name='" + name + '\'' +
                ", clickTracker='" + clickTracker + '\'' +
                ", expirationTime=" + expirationTime +
                ", packageName='" + packageName + '\'' +
                ", builder=" + builder +
                ", localFileSize=" + localFileSize +
                ", currentFileSize=" + currentFileSize +
                ", currentState=" + currentState +
                ", eTag='" + eTag + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object obj) {
        // A null URL on this item makes it unequal to everything, including itself. contentEquals
        // compares characters, so equal text in different String objects still matches.
        if (getDownLoadUrl() != null && obj instanceof DownloadItem)
            return getDownLoadUrl().contentEquals(((DownloadItem) obj).getDownLoadUrl());
        else {
            return false;
        }
    }

    /**
     * Hash of the download URL, so items that are equal by URL land in the same hash bucket.
     */
    @Override
    public int hashCode() {
        return downLoadUrl == null ? 0 : downLoadUrl.hashCode();
    }

    public boolean isAutoInstall() {
        return autoInstall;
    }

    public void setAutoInstall(boolean autoInstall) {
        this.autoInstall = autoInstall;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String pExtra) {
        extra = pExtra;
    }
}
