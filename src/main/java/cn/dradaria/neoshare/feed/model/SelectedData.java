package cn.dradaria.neoshare.feed.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The "selected" card of a feed: where a tap jumps (type and sub type, content) and what the card
 * shows (title, description, cover). The adapters read the jump fields under two sets of names.
 */
public class SelectedData implements Parcelable {
    private int jumpType;
    private String typeId;
    private String title;
    private String subTitle;
    private String cover;
    private String jumpContent;

    public SelectedData(int jumpType, String typeId, String title, String subTitle, String cover,
            String jumpContent) {
        this.jumpType = jumpType;
        this.typeId = typeId;
        this.title = title;
        this.subTitle = subTitle;
        this.cover = cover;
        this.jumpContent = jumpContent;
    }

    private SelectedData(Parcel in) {
        this(in.readInt(), in.readString(), in.readString(), in.readString(), in.readString(),
                in.readString());
    }

    public static final Parcelable.Creator<SelectedData> CREATOR
            = new Parcelable.Creator<SelectedData>() {
        public SelectedData createFromParcel(Parcel in) {
            return new SelectedData(in);
        }

        public SelectedData[] newArray(int size) {
            return new SelectedData[size];
        }
    };

    public int getJumpType() {
        return jumpType;
    }

    public int getActionType() {
        return jumpType;
    }

    public String getTypeId() {
        return typeId;
    }

    public String getTypeCode() {
        return typeId;
    }

    public String getTitle() {
        return title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public String getCover() {
        return cover;
    }

    public String getJumpContent() {
        return jumpContent;
    }

    public String getTarget() {
        return jumpContent;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(jumpType);
        dest.writeString(typeId);
        dest.writeString(title);
        dest.writeString(subTitle);
        dest.writeString(cover);
        dest.writeString(jumpContent);
    }

    @Override
    public String toString() {
        return "SelectedData{" + "jumpType=" + jumpType + ", typeId='" + typeId + '\'' + ", title='"
                + title + '\'' + ", jumpContent='" + jumpContent + '\'' + '}';
    }
}
