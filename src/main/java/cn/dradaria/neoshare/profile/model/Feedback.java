/*
 * Carries feedback form data as an Android Parcelable. writeToParcel and the Parcel constructor
 * must handle the four fields in the same order, or values land in the wrong fields.
 */
package cn.dradaria.neoshare.profile.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Feedback implements Parcelable {

    private String content;
    private String contactInfo;
    private String imgUrls;
    private boolean authentication;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContactInfo() {
        return contactInfo;
    }

    public void setContactInfo(String contactInfo) {
        this.contactInfo = contactInfo;
    }

    public String getImgUrls() {
        return imgUrls;
    }

    public void setImgUrls(String imgUrls) {
        this.imgUrls = imgUrls;
    }

    public boolean isAuthentication() {
        return authentication;
    }

    public void setAuthentication(boolean authentication) {
        this.authentication = authentication;
    }

    public Feedback() {
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flag) {
        dest.writeString(this.content);
        dest.writeString(this.contactInfo);
        dest.writeString(this.imgUrls);
        // The boolean is stored as a byte, 1 for true and 0 for false; the reader treats any
        // non-zero byte as true.
        dest.writeByte(this.authentication ? (byte)1 : 0);
    }

    /**
     * Reads content, contact info, image URLs and then the flag, matching the write order exactly.
     */
    protected Feedback(Parcel in) {
        this.content = in.readString();
        this.contactInfo = in.readString();
        this.imgUrls = in.readString();
        this.authentication = in.readByte() != 0;
    }

    /**
     * Android looks up this static field, named CREATOR, to rebuild instances and arrays from a
     * Parcel.
     */
    public static final Parcelable.Creator<Feedback> CREATOR = new Parcelable.Creator<Feedback>() {
        @Override
        public Feedback createFromParcel(Parcel source) {
            return new Feedback(source);
        }

        @Override
        public Feedback[] newArray(int size) {
            return new Feedback[size];
        }
    };
}
