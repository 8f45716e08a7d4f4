/*
 * Pairs a type string with a SelectedData payload and carries both across a Parcel, writing the
 * type first and the data second. The private Parcel constructor reads them back in that order and
 * finds the payload class through the thread's context class loader.
 */
package cn.dradaria.neoshare.feed.model;

import android.os.Parcel;
import android.os.Parcelable;

public class SelectedContent implements Parcelable {
    private String type;
    private SelectedData selectedData;

    public SelectedContent(final String type, final SelectedData selectedData) {
        super();
        this.type = type;
        this.selectedData = selectedData;
    }

    private SelectedContent(Parcel in) {
        type = in.readString();
        selectedData = in.readParcelable(Thread.currentThread().getContextClassLoader());
    }

    public static final Parcelable.Creator<SelectedContent> CREATOR
            = new Parcelable.Creator<SelectedContent>() {
        public SelectedContent createFromParcel(Parcel in) {
            return new SelectedContent(in);
        }

        public SelectedContent[] newArray(int size) {
            return new SelectedContent[size];
        }
    };

    public SelectedData getSelectedData() {
        return selectedData;
    }

    public SelectedData getData() {
        return selectedData;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        dest.writeParcelable(selectedData, 0);
    }

    @Override
    public String toString() {
        // Prints null for a missing payload instead of calling its toString.
        return "SelectedContent{" + "type='" + type + '\'' + ", SelectedData="
                + (selectedData == null ? null : selectedData.toString()) + '}';
    }
}
