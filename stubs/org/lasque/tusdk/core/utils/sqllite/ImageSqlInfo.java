package org.lasque.tusdk.core.utils.sqllite;

/** Stand-in for TuSDK's row of the media store's images: an image by its file path. */
public class ImageSqlInfo {
    public long id;
    public long albumId;
    public String path;
}
