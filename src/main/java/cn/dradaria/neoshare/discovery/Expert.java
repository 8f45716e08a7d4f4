package cn.dradaria.neoshare.discovery;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An expert who reviews posts: the id, name and title, the portrait, the introduction and how many
 * posts the expert has reviewed. Screens hand it on to one another as a parcel ("expert").
 */
public class Expert implements Parcelable {

    private int id;
    private String name;
    private String title;
    private String avatarUrl;
    private String introduction;
    private int reviewedCount;

    public Expert() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getIntroduction() {
        return introduction;
    }

    public void setIntroduction(String introduction) {
        this.introduction = introduction;
    }

    public int getReviewedCount() {
        return reviewedCount;
    }

    public void setReviewedCount(int reviewedCount) {
        this.reviewedCount = reviewedCount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(id);
        out.writeString(name);
        out.writeString(title);
        out.writeString(avatarUrl);
        out.writeString(introduction);
        out.writeInt(reviewedCount);
    }

    public static final Creator<Expert> CREATOR = new Creator<Expert>() {
        @Override
        public Expert createFromParcel(Parcel in) {
            Expert expert = new Expert();
            expert.id = in.readInt();
            expert.name = in.readString();
            expert.title = in.readString();
            expert.avatarUrl = in.readString();
            expert.introduction = in.readString();
            expert.reviewedCount = in.readInt();
            return expert;
        }

        @Override
        public Expert[] newArray(int size) {
            return new Expert[size];
        }
    };
}
