/*
 * Describes one media attachment of a feed: its type, id, url, size and time taken. Setters fill
 * it in, and Parcel support writes and reads the five fields in one fixed order. GIFs are
 * recognized from the url so they can be given their own display type.
 */
package cn.dradaria.neoshare.feed.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Attachment of a Feed.
 */
public class Attachment implements Parcelable {
    /**
     * Defaults are type 1 and attachmentId -1 until set; the Parcel constructor overwrites both.
     */
    protected int type = 1;
    private long attachmentId = -1;
    private String url;
    private long size;
    private long dateTaken;
    public Attachment() {
    }
    public int getType() {
        return type;
    }
    public void setType(int type) {
        this.type = type;
    }
    public long getAttachmentId() {
        return attachmentId;
    }
    public void setAttachmentId(long attachmentId) {
        this.attachmentId = attachmentId;
    }
    public String getUrl() {
        return url;
    }
    public void setUrl(String url) {
        this.url = url;
    }
    public long getSize() {
        return size;
    }
    public void setSize(long size) {
        this.size = size;
    }
    /** When the media was taken (or favorited), in the media store's units; newest sorts first. */
    public long getDateTaken() {
        return dateTaken;
    }

    public void setDateTaken(long dateTaken) {
        this.dateTaken = dateTaken;
    }

    public boolean isGif() {
        // Case-insensitive suffix check, where Locale.US keeps lowercasing stable in locales such
        // as Turkish. A null or empty url is never a GIF; for example "pic.GIF" matches but
        // "pic.gif?x=1" does not.
        return !TextUtils.isEmpty(url) && url.toLowerCase(Locale.US).endsWith(".gif");
    }
    /** GIF attachments are shown with type 13, others with their own type. */
    public int getDisplayType() {
        // For a type-1 attachment, url "a.gif" gives 13 and url "a.jpg" gives 1.
        return isGif() ? 13 : type;
    }
    @Override
    public int describeContents() {
        return 0;
    }
    public static final Parcelable.Creator<Attachment> CREATOR
            = new Parcelable.Creator<Attachment>() {
        public Attachment createFromParcel(Parcel in) {
            return new Attachment(in);
        }

        public Attachment[] newArray(int size) {
            return new Attachment[size];
        }
    };
    /**
     * Field order must match writeToParcel: type, attachmentId, url, size, dateTaken.
     */
    protected Attachment(Parcel in) {
        this.type = in.readInt();
        this.attachmentId = in.readLong();
        this.url = in.readString();
        this.size = in.readLong();
        this.dateTaken = in.readLong();
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeLong(attachmentId);
        dest.writeString(url);
        dest.writeLong(size);
        dest.writeLong(dateTaken);
    }
}
