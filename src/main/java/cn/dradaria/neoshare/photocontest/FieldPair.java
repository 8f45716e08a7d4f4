/*
 * Holds one named field as a name/value string pair that can travel between Android components as
 * a Parcelable.
 */
package cn.dradaria.neoshare.photocontest;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 某一个字段信息类
 */
public class FieldPair implements Parcelable {

	private String name;
	private String value;

	public FieldPair(Parcel value) {
		this.name = value.readString();
		this.value = value.readString();
	}

	public final String getName() {
		return name;
	}

	public final String getValue() {
		return value;
	}

	public static final Parcelable.Creator<FieldPair> CREATOR = new Parcelable.Creator() {
		@Override
		public FieldPair createFromParcel(Parcel in) {
			return new FieldPair(in);
		}

		@Override
		public FieldPair[] newArray(int size) {
			return new FieldPair[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes name then value, the same order the Parcel constructor reads them back.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(value);
	}

}
