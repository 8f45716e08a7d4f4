/*
 * Holds the text, contact details and anonymity flag of one feedback submission, and can be
 * written to and rebuilt from a Parcel so it can be carried between components. FeedbackActivity
 * logs it and passes it to FeedbackUploadFragment.newInstance. Writing and reading must keep the
 * same field order: content, contact, email, then the anonymous flag.
 */
package cn.dradaria.neoshare.profile.settings;

import android.os.Parcel;
import android.os.Parcelable;

public class Feedback implements Parcelable {
    private String content;
    private String contact;
    private String email;
    private boolean anonymous;

    public final String getContent() {
        return content;
    }

    public final void setContent(String content) {
        this.content = content;
    }

    public final String getContact() {
        return contact;
    }

    public final void setContact(String contact) {
        this.contact = contact;
    }

    public final String getEmail() {
        return email;
    }

    public final void setEmail(String email) {
        this.email = email;
    }

    public final boolean isAnonymous() {
        return anonymous;
    }

    public final void setAnonymous(boolean anonymous) {
        this.anonymous = anonymous;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.content);
        dest.writeString(this.contact);
        dest.writeString(this.email);
        // The flag is written as one byte, 1 for true and 0 for false; the reading constructor
        // treats any non-zero byte as true.
        dest.writeByte(this.anonymous ? (byte) 1 : (byte) 0);
    }

    public Feedback() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them. A new field must go at the
     * same position in both methods, or every later field is read from the wrong slot.
     */
    protected Feedback(Parcel in) {
        this.content = in.readString();
        this.contact = in.readString();
        this.email = in.readString();
        this.anonymous = in.readByte() != 0;
    }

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
