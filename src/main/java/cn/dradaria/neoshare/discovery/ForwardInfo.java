/*
 * Parcelable holder for forward data: image URL, a text line, name, extra, source, an original
 * flag and a user. fillFromFeed copies these from a Feed and builds the text line from the feed's
 * prefix and creation time. writeToParcel and the Parcel constructor must handle the fields in the
 * same order. CREATOR links them so instances can be put into Intents and Bundles.
 */
package cn.dradaria.neoshare.discovery;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.feed.User;

public class ForwardInfo implements Parcelable {

    private static final String TAG = ForwardInfo.class.getSimpleName();

    private String imageUrl;
    private String text;
    private String name;
    private String extra;
    private String source;
    private boolean original;
    private User user;

    public ForwardInfo() {

    }

    /**
     * Fields are read in exactly the order writeToParcel writes them, and the boolean arrives as
     * an int where 1 means true.
     */
    public ForwardInfo(Parcel p) {
        this();
        imageUrl = p.readString();
        text = p.readString();
        name = p.readString();
        extra = p.readString();
        source = p.readString();
        original = p.readInt() == 1;
        user = (User) p.readValue(User.class.getClassLoader());
    }

    public ForwardInfo(String imageUrl, String text, String name) {
        this.imageUrl = imageUrl;
        this.text = text;
        this.name = name;
    }

    /**
     * Returns this for chaining. When feed is null it returns null and changes nothing. extra is
     * never touched here.
     */
    public final ForwardInfo fillFromFeed(Feed feed) {
        if (feed == null) {
            return null;
        }

        // Falls back to the original image URL when the regular URL is null or empty.
        imageUrl = !TextUtils.isEmpty(feed.getImageUrl()) ? feed.getImageUrl() : feed
                .getOriginalImageUrl();
        AppLog.d(TAG, "buildForwardInfo imageUrl:" + feed.getOriginalImageUrl());

        // An empty prefix yields the time alone, or "" when the time is null or empty. With a
        // non-empty time, a prefix of exactly 30 characters is joined directly (prefix P and time
        // T give PT), while a shorter prefix gets a dot (P.T). A longer prefix, or any prefix with
        // an empty time, yields the prefix alone.
        String time = feed.getCreatedTime();
        if (TextUtils.isEmpty(feed.getPrefix())) {
            if (TextUtils.isEmpty(time)) {
                time = "";
            }
        } else if (feed.getPrefix().length() == 30 && !TextUtils.isEmpty(time)) {
            time = feed.getPrefix() + time;
        } else if (feed.getPrefix().length() < 30 && !TextUtils.isEmpty(time)) {
            time = feed.getPrefix() + "." + time;
        } else {
            time = feed.getPrefix();
        }

        text = time;
        source = feed.getSource();
        name = feed.getThumbnailUrl();
        user = feed.getUser();
        original = feed.isFavorite();
        return this;
    }

    public final String getImageUrl() {
        return imageUrl;
    }

    public final void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public final String getText() {
        return text;
    }

    public final void setText(String text) {
        this.text = text;
    }

    public final String getName() {
        return name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final String getExtra() {
        return extra;
    }

    public final void setExtra(String extra) {
        this.extra = extra;
    }

    public final String getSource() {
        return source;
    }

    public final void setSource(String source) {
        this.source = source;
    }

    public final boolean isOriginal() {
        return original;
    }

    public final void setOriginal(boolean original) {
        this.original = original;
    }

    public final User getUser() {
        return user;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(imageUrl);
        dest.writeString(text);
        dest.writeString(name);
        dest.writeString(extra);
        dest.writeString(source);
        // Written as 1 or 0 to match readInt() == 1 in the Parcel constructor.
        dest.writeInt(original ? 1 : 0);
        dest.writeValue(user);
    }

    /**
     * The framework uses this to rebuild instances through the Parcel constructor and to allocate
     * typed arrays.
     */
    public static final Parcelable.Creator<ForwardInfo> CREATOR = new Parcelable.Creator() {
        public ForwardInfo createFromParcel(Parcel p) {
            return new ForwardInfo(p);
        }

        public ForwardInfo[] newArray(int size) {
            return new ForwardInfo[size];
        }
    };
}
