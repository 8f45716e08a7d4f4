/*
 * Carries a single int permission for a photo and passes it through a Parcel as one int.
 */
package cn.dradaria.neoshare.feed.model;

import android.os.Parcel;
import android.os.Parcelable;

public class AuthorizePhotoInfo implements Parcelable {

    /**
     * Package-private, so classes in this package can read or set it without the accessors.
     */
    int permission;

    public int getPermission() {
        return permission;
    }

    public void setPermission(int permission) {
        this.permission = permission;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(permission);
    }

    public static final Parcelable.Creator<AuthorizePhotoInfo> CREATOR
            = new Parcelable.Creator<AuthorizePhotoInfo>() {
        public AuthorizePhotoInfo createFromParcel(Parcel in) {
            return new AuthorizePhotoInfo(in);
        }

        public AuthorizePhotoInfo[] newArray(int size) {
            return new AuthorizePhotoInfo[size];
        }
    };
    public AuthorizePhotoInfo() {

    }
    public AuthorizePhotoInfo(Parcel in) {
        // Runs the no-arg constructor first, then takes the permission from the single int that
        // writeToParcel wrote.
        this();
        this.permission = in.readInt();
    }
}
