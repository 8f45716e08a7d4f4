package cn.dradaria.neoshare.discovery.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An award shown ahead of a contest's results: its picture and its description.
 */
public class PreviewedAward implements Parcelable {

    private final String url;
    private final String desc;

    public PreviewedAward(String url, String desc) {
        this.url = url;
        this.desc = desc;
    }

    public String getUrl() {
        return url;
    }

    public String getDesc() {
        return desc;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(desc);
    }

    public static final Parcelable.Creator<PreviewedAward> CREATOR = new Parcelable.Creator<PreviewedAward>() {
        @Override
        public PreviewedAward createFromParcel(Parcel source) {
            return new PreviewedAward(source.readString(), source.readString());
        }

        @Override
        public PreviewedAward[] newArray(int size) {
            return new PreviewedAward[size];
        }
    };
}
