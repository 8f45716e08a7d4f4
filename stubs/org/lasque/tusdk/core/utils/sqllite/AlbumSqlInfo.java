package org.lasque.tusdk.core.utils.sqllite;

/** Stand-in for TuSDK's row of the media store's albums (image buckets). */
public class AlbumSqlInfo {
    public long id;
    public String title;
}
