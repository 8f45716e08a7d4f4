/*
 * Holds one image to upload: its local file path, the uuid used as its server-side name, and an
 * uploaded flag.
 */
package cn.dradaria.neoshare.profile.upload;

public class UploadItem {

    private String localPath;
    private String uuid;
    private boolean uploaded;

    public boolean isUploaded() {
        return uploaded;
    }

    public void setUploaded(boolean uploaded) {
        this.uploaded = uploaded;
    }

    public UploadItem(String localPath, String uuid) {
        this.localPath = localPath;
        this.uuid = uuid;
    }

    public String getLocalPath() {
        return localPath;
    }

    public String getUuid() {
        return uuid;
    }

    @Override
    public String toString() {
        // The uploaded flag is left out of this text.
        return "UploadItem{" +
                "localPath='" + localPath + '\'' +
                ", uuid='" + uuid + '\'' +
                '}';
    }
}
