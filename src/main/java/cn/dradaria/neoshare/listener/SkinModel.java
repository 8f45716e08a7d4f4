/*
 * Mutable data holder for one skin: its id, color strings, zip location and checksum, and paths
 * filled in while the skin is prepared. SkinManager reads skinId, zipUrl and zipFileMd5 to fetch
 * and verify the zip, writes downloadPath in applySkin, and writes copiedZipPath in copyZip.
 */
package cn.dradaria.neoshare.listener;

public class SkinModel {

    /**
     * Compared with SkinManager's current id, used as the folder name under skinDir, and used as
     * the key for download de-duplication.
     */
    private String skinId;

    private String statusBarColor;

    private String titleBarColor;

    private String bottomBarColor;

    /**
     * Its file name part names the local zip, and SkinDownloadListener matches Downloader
     * callbacks against it by exact equality.
     */
    private String zipUrl;

    /**
     * Compared with the MD5 of the local zip; an empty or different value leads applySkin to
     * download again and stops DownloadCompleteHandler from preparing.
     */
    private String zipFileMd5;

    private String downloadPath;//下载成功后的存储路径

    private String copiedZipPath;// 复制一份用于解压

    private String tabBarColor;


    /**
     * Stored and returned only; nothing in SkinManager branches on it.
     */
    private int skinType;

    private String zipFileName;

    private String skinPackage;

    private String skinVersion;

    private String tabTextColor;

    private String dotFontColor;

    private String dotBackColor;

    public String getSkinPackage() {
        return skinPackage;
    }

    public String getSkinVersion() {
        return skinVersion;
    }

    public String getTabTextColor() {
        return tabTextColor;
    }

    public void setDotFontColor(String dotFontColor) {
        this.dotFontColor = dotFontColor;
    }

    public void setDotBackColor(String dotBackColor) {
        this.dotBackColor = dotBackColor;
    }

    public String getZipUrl() {
        return zipUrl;
    }

    public void setZipUrl(String zipUrl) {
        this.zipUrl = zipUrl;
    }

    public String getSkinId() {
        return skinId;
    }

    public void setSkinId(String skinId) {
        this.skinId = skinId;
    }

    public String getStatusBarColor() {
        return statusBarColor;
    }

    public void setStatusBarColor(String statusBarColor) {
        this.statusBarColor = statusBarColor;
    }

    public String getTitleBarColor() {
        return titleBarColor;
    }

    public void setTitleBarColor(String titleBarColor) {
        this.titleBarColor = titleBarColor;
    }

    public String getBottomBarColor() {
        return bottomBarColor;
    }

    public void setBottomBarColor(String bottomBarColor) {
        this.bottomBarColor = bottomBarColor;
    }

    public String getZipFileMd5() {
        return zipFileMd5;
    }

    public void setZipFileMd5(String zipFileMd5) {
        this.zipFileMd5 = zipFileMd5;
    }

    public String getDownloadPath() {
        return downloadPath;
    }

    /**
     * Set by applySkin to the expected local zip path before the file is checked or downloaded.
     */
    public void setDownloadPath(String downloadPath) {
        this.downloadPath = downloadPath;
    }

    public String getCopiedZipPath() {
        return copiedZipPath;
    }

    /**
     * Set by copyZip after a successful copy; unzip does nothing while this is empty.
     */
    public void setCopiedZipPath(String copiedZipPath) {
        this.copiedZipPath = copiedZipPath;
    }

    public String getTabBarColor() {
        return tabBarColor;
    }

    public void setTabBarColor(String tabBarColor) {
        this.tabBarColor = tabBarColor;
    }


    public String getZipFileName() {
        return zipFileName;
    }

    public void setZipFileName(String zipFileName) {
        this.zipFileName = zipFileName;
    }

    public int getSkinType() {
        return skinType;
    }

    public void setSkinType(int skinType) {
        this.skinType = skinType;
    }

    /**
     * Lists only the id, the three bar colors, the zip URL and the zip MD5; the other fields are
     * left out.
     */
    @Override
    public String toString() {
        return "SkinModel{" +
                "skinId='" + skinId + '\'' +
                ", statusBarColor='" + statusBarColor + '\'' +
                ", titleBarColor='" + titleBarColor + '\'' +
                ", bottomBarColor='" + bottomBarColor + '\'' +
                ", zipUrl='" + zipUrl + '\'' +
                ", zipFileMd5='" + zipFileMd5 + '\'' +
                '}';
    }
}
