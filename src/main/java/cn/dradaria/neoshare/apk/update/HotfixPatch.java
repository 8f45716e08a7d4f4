/*
 * Holds a hotfix patch description filled in through setters, and decides whether that patch
 * applies to the running build.
 */
package cn.dradaria.neoshare.apk.update;

import cn.dradaria.neoshare.constants.ApiConfig;

/** 用于处理热修复补丁
 */
public class HotfixPatch {
    private int hasPatch = 1;
    private String apkVersionName;

    private int patchVersion = 0;

    /**
     * A patch applies only when hasPatch is 0 and apkVersionName equals ApiConfig.versionName. The
     * default hasPatch of 1 means a fresh object never applies, and a null apkVersionName gives
     * false because equals is called on the config value.
     */
    public boolean isPatchApplicable() {
        return (0 == hasPatch) && (ApiConfig.versionName.equals(apkVersionName));
    }

    public void setHasPatch(int hasPatch) {
        this.hasPatch = hasPatch;
    }

    public void setApkVersionName(String apkVersionName) {
        this.apkVersionName = apkVersionName;
    }

    public int getPatchVersion() {
        return patchVersion;
    }

    public void setPatchVersion(int patchVersion) {
        this.patchVersion = patchVersion;
    }

    @Override
    public String toString() {
        return "HotfixPatch{" +
                "hasPatch=" + hasPatch +
                ", apkVersionName='" + apkVersionName + '\'' +
                ", patchVersion=" + patchVersion +
                '}';
    }
}
