/*
 * Holds a mentioned user as an id and a nick name that can be sent through a Parcel; two instances
 * count as equal when their ids match, whatever their nick names.
 */
package cn.dradaria.neoshare.feed.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * A user who is mentioned, identified by user id and nick name.
 */
public class AtUser implements Parcelable {
    private String userId = "";
    private String nickName = "";

    /**
     * Reads userId then nickName, the same order in which writeToParcel writes them.
     */
    public AtUser(Parcel p) {
        this.userId = p.readString();
        this.nickName = p.readString();
    }

    public AtUser(String userId, String nickName) {
        this.userId = userId;
        this.nickName = nickName;
    }

    public String getUserId() {
        return userId;
    }

    public String getNickName() {
        return nickName;
    }

    @Override
    public String toString() {
        // If either part is null or empty, the result is an empty string, so an incomplete user
        // prints as nothing.
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(nickName)) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        builder.append(" {user_id: ")
                .append(userId)
                .append("nick_name:")
                .append(nickName)
                .append("}");
        return builder.toString();
    }

    /**
     * Creator used by Parcel to rebuild instances through the Parcel constructor.
     */
    public static final Parcelable.Creator<AtUser> CREATOR
            = new Parcelable.Creator<AtUser>() {
        public AtUser createFromParcel(Parcel in) {
            return new AtUser(in);
        }

        public AtUser[] newArray(int size) {
            return new AtUser[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeString(nickName);
    }

    @Override
    public int hashCode() {
        // Hashes only userId to stay consistent with equals, which also ignores nickName.
        return userId.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (!(obj instanceof AtUser)) return false;
        final String userId = ((AtUser) obj).getUserId();
        return userId.equals(this.userId);
    }
}
