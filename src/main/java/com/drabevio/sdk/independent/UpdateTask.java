package com.drabevio.sdk.independent;

/**
 * 一个安装包下载任务, 由 UpdateService.enqueue 排队; tasks with the same download url are the same
 * task.
 */
public class UpdateTask {

    /**
     * 任务选项.
     */
    public static class Options {
        public boolean showNotification;
        public boolean broadcastOnComplete;
    }

    /**
     * 新版本信息.
     */
    public static class VersionInfo {
        private final String versionName;
        private final String apkName;
        private final String releaseNotes;

        public VersionInfo(String versionName, String apkName, String releaseNotes) {
            this.versionName = versionName;
            this.apkName = apkName;
            this.releaseNotes = releaseNotes;
        }

        public String getVersionName() {
            return versionName;
        }

        public String getApkName() {
            return apkName;
        }

        public String getReleaseNotes() {
            return releaseNotes;
        }
    }

    private final String downloadUrl;
    private final String downloadPath;
    private final String packageName;
    private final int versionCode;
    private final VersionInfo versionInfo;
    private final Options options;

    /**
     * @param downloadPath 保存路径, 为空时存到该版本的下载目录
     */
    public UpdateTask(String downloadUrl, String downloadPath, String packageName, int versionCode,
                      VersionInfo versionInfo, Options options) {
        this.downloadUrl = downloadUrl;
        this.downloadPath = downloadPath;
        this.packageName = packageName;
        this.versionCode = versionCode;
        this.versionInfo = versionInfo;
        this.options = options;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getDownloadPath() {
        return downloadPath;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public VersionInfo getVersionInfo() {
        return versionInfo;
    }

    public Options getOptions() {
        return options;
    }

    public boolean isShowNotification() {
        return options.showNotification;
    }

    public boolean isBroadcastOnComplete() {
        return options.broadcastOnComplete;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UpdateTask && String.valueOf(downloadUrl).equals(((UpdateTask) o).downloadUrl);
    }

    @Override
    public int hashCode() {
        return String.valueOf(downloadUrl).hashCode();
    }
}
