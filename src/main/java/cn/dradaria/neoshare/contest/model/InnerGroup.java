package cn.dradaria.neoshare.contest.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * A group inside a contest: its id and name, how many works it holds, and how many photos a work
 * may have and whether the group takes photos.
 */
public class InnerGroup implements Parcelable, Serializable {

    private int id;
    private String name;
    private int count;
    private int photoLimit;
    private int groupAllowPhoto;

    public InnerGroup() {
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

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setPhotoLimit(int photoLimit) {
        this.photoLimit = photoLimit;
    }

    public void setGroupAllowPhoto(int groupAllowPhoto) {
        this.groupAllowPhoto = groupAllowPhoto;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeInt(count);
        dest.writeInt(photoLimit);
        dest.writeInt(groupAllowPhoto);
    }

    public static final Parcelable.Creator<InnerGroup> CREATOR = new Parcelable.Creator<InnerGroup>() {
        @Override
        public InnerGroup createFromParcel(Parcel source) {
            InnerGroup group = new InnerGroup();
            group.id = source.readInt();
            group.name = source.readString();
            group.count = source.readInt();
            group.photoLimit = source.readInt();
            group.groupAllowPhoto = source.readInt();
            return group;
        }

        @Override
        public InnerGroup[] newArray(int size) {
            return new InnerGroup[size];
        }
    };
}
