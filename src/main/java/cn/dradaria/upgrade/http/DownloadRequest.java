/*
 * Holds the settings and progress of one download: source and mirror URLs, target file name and
 * directory, checksum, version, referer, resume flag and byte counts. It can be passed across
 * Android components as a Parcelable. The Parcel constructor reads fields in exactly the order
 * writeToParcel writes them, and CREATOR rebuilds instances through that constructor.
 */
package cn.dradaria.upgrade.http;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

public class DownloadRequest implements Parcelable {

    private String url;
    private String fileName;
    private String checksum;
    private String version;
    private String directory;
    private String mirrorUrl;
    private String referer;
    private boolean resumable = false;

    public enum State {
        PREPARE, RUNNING, PAUSE, COMPLETE, ERROR
    };

    /**
     * -1 means no byte count has been recorded yet, while totalBytes defaults to 0.
     */
    private long downloadedBytes = -1;
    private long totalBytes;

    /**
     * The state is not written to the Parcel, so an unparceled copy always starts in PREPARE. The
     * class has no setter, so other code changes the state through this public field.
     */
    public State state = State.PREPARE;

    public DownloadRequest() {
    }

    /**
     * Reads seven strings, then an int flag, then two longs, matching writeToParcel; any nonzero
     * flag restores resumable as true.
     */
    public DownloadRequest(Parcel source) {
        url = source.readString();
        fileName = source.readString();
        checksum = source.readString();
        version = source.readString();
        directory = source.readString();
        mirrorUrl = source.readString();
        referer = source.readString();
        if (source.readInt() == 0) {
            resumable = false;
        } else {
            resumable = true;
        }
        downloadedBytes = source.readLong();
        totalBytes = source.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(fileName);
        dest.writeString(checksum);
        dest.writeString(version);
        dest.writeString(directory);
        dest.writeString(mirrorUrl);
        // When resumable is false, an empty string is written in place of the referer, so the
        // rebuilt request holds "" rather than the referer that was set.
        if (resumable) {
            dest.writeString(referer);
            dest.writeInt(1);
        } else {
            dest.writeString("");
            dest.writeInt(0);
        }
        dest.writeLong(downloadedBytes);
        dest.writeLong(totalBytes);

    }

    /**
     * Android uses this to rebuild single instances and arrays from a Parcel.
     */
    public static final Creator<DownloadRequest> CREATOR =
            new Creator<DownloadRequest>() {

                @Override
                public DownloadRequest createFromParcel(Parcel source) {
                    return new DownloadRequest(source);
                }

                @Override
                public DownloadRequest[] newArray(int size) {
                    return new DownloadRequest[size];
                }
            };

    public void setDownloadedBytes(long value) {
        this.downloadedBytes = value;
    }

    public long getDownloadedBytes() {
        return downloadedBytes;
    }

    public void setReferer(String value) {
        this.referer = value;
    }

    public String getReferer() {
        return referer;
    }

    public void setMirrorUrl(String mirrorUrl) {
        this.mirrorUrl = mirrorUrl;
    }

    public String getMirrorUrl() {
        return mirrorUrl;
    }

    public void setResumable(boolean value) {
        this.resumable = value;
    }

    public boolean isResumable() {
        return this.resumable;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setFileName(String fn) {
        this.fileName = fn;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public void setVersion(String vs) {
        version = vs;
    }

    public String getVersion() {
        return version;
    }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    public long getTotalBytes() {
        return this.totalBytes;
    }

    public void setDirectory(String directory) {
        this.directory = directory;
    }

    public State getState() {
        return this.state;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Adds the platform separator if it is missing, so a file name can be appended directly; with
     * '/' as separator, "/sdcard/dl" becomes "/sdcard/dl/". A null directory, or one that already
     * ends with the separator, is returned unchanged.
     */
    public String getDirectoryPath() {
        return (this.directory != null && !this.directory.endsWith(File.separator)) ? this.directory
                + File.separator : this.directory;
    }

    /**
     * Returns the same field as getMirrorUrl.
     */
    public String getMirrorUrlAlias() {
        return this.mirrorUrl;
    }

}
