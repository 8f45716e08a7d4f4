/*
 * Holds a photo's EXIF-style details: maker, model, ISO, pixel size, time, focal length, shutter,
 * aperture, flash, white balance and orientation. All of them are strings except width and height,
 * which are ints. The object can be sent through a Parcel, which writes and reads the twelve
 * fields in one fixed order. isEmpty treats the record as empty when both maker and model are
 * blank. Public static key names are declared alongside the fields.
 */
package cn.dradaria.neoshare.feed;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * 照片信息。
 */
public class ExifInfo implements Parcelable {
	/**
	 * These key names match the field names, but no method in this class reads them.
	 */
	public static String makerKey = "maker";
	
	public static String modelKey = "model";
	
	public static String isoKey = "iso";
	
	public static String widthKey = "width";
	
	public static String heightKey = "height";
	
	public static String timeKey = "time";
	
	public static String focalKey = "focal";
	
	public static String shutterKey = "shutter";
	
	public static String apertureKey = "aperture";
	
	public static String flashKey = "flash";
	
	public static String whiteBalanceKey = "whiteBalance";
	
	public static String orientationKey = "orientation";

	
	private String maker;

	private String model;

	private String iso;

	private int width;

	private int height;

	private String time;

	private String focal;

	private String shutter;

	private String aperture;

	private String flash;

	private String whiteBalance;

	private String orientation;

	/**
	 * Every string starts empty and both sizes start at 0, so a new instance reports isEmpty() as
	 * true and prints no nulls.
	 */
	public ExifInfo() {
		this.maker = "";
		this.model = "";
		this.iso = "";
		this.width = 0;
		this.height = 0;
		this.time = "";
		this.focal = "";
		this.shutter = "";
		this.aperture = "";
		this.flash = "";
		this.whiteBalance = "";
		this.orientation = "";
	}
	
	public ExifInfo(Parcel source) {
		// Reads three strings, then width and height as ints, then seven strings, in the exact
		// order writeToParcel writes them; changing one side without the other mixes up the
		// fields.
		this.maker = source.readString();
		this.model = source.readString();
		this.iso = source.readString();
		this.width = source.readInt();
		this.height = source.readInt();
		this.time = source.readString();
		this.focal = source.readString();
		this.shutter = source.readString();
		this.aperture = source.readString();
		this.flash = source.readString();
		this.whiteBalance = source.readString();
		this.orientation = source.readString();
	}

	/**
	 * Create a exif info.
	 * 
	 * @param maker
	 *            The make of the image.
	 * @param model
	 *            The model of the image.
	 * @param iso
	 *            The ISO speed of the image.
	 * @param width
	 *            The width of the image.
	 * @param height
	 *            The height of the image.
	 * @param time
	 *            The original time of the image.
	 * @param focal
	 *            The focal length.
	 * @param shutter
	 *            The shutter speed of the image.
	 * @param aperture
	 *            The aperture
	 * @param flash
	 *            The flash.
	 * @param whiteBalance
	 *            The white balance parameter.
	 * @param orientation
	 *            The orientation of the image.
	 */
	public ExifInfo(String maker, String model, String iso, int width,
			int height, String time, String focal, String shutter,
			String aperture, String flash, String whiteBalance,
			String orientation) {
		// Stores each argument as given, so nulls can get in, unlike in the default constructor.
		this.maker = maker;
		this.model = model;
		this.iso = iso;
		this.width = width;
		this.height = height;
		this.time = time;
		this.focal = focal;
		this.shutter = shutter;
		this.aperture = aperture;
		this.flash = flash;
		this.whiteBalance = whiteBalance;
		this.orientation = orientation;
	}

	public String getMaker() {
		return maker;
	}

	public void setMaker(String maker) {
		this.maker = maker;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getIso() {
		return iso;
	}

	public void setIso(String iso) {
		this.iso = iso;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getFocal() {
		return focal;
	}

	public void setFocal(String focal) {
		this.focal = focal;
	}

	public String getShutter() {
		return shutter;
	}

	public void setShutter(String shutter) {
		this.shutter = shutter;
	}

	public String getAperture() {
		return aperture;
	}

	public void setAperture(String aperture) {
		this.aperture = aperture;
	}

	public String getFlash() {
		return flash;
	}

	public void setFlash(String flash) {
		this.flash = flash;
	}

	public String getWhiteBalance() {
		return whiteBalance;
	}

	public void setWhiteBalance(String whiteBalance) {
		this.whiteBalance = whiteBalance;
	}

	public String getOrientation() {
		return orientation;
	}

	public void setOrientation(String orientation) {
		this.orientation = orientation;
	}

	public boolean isEmpty() {
		// Only model and maker count; for example, maker "" with model null returns true even when
		// width is 4000, while any non-empty maker returns false.
		if (TextUtils.isEmpty(model) && TextUtils.isEmpty(maker)) {
			return true;
		} else {
			return false;
		}
	}
	

    public static final Parcelable.Creator<ExifInfo> CREATOR  = new Parcelable.Creator<ExifInfo>() {
        public ExifInfo createFromParcel(Parcel in) {
            // Rebuilds the object through the Parcel constructor.
            return new ExifInfo(in);
        }

        public ExifInfo[] newArray(int size) {
            return new ExifInfo[size];
        }
    };

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order here must stay the same as in the Parcel constructor.
		dest.writeString(this.maker);
		dest.writeString(this.model);
		dest.writeString(this.iso);
		dest.writeInt(this.width);
		dest.writeInt(this.height);
		dest.writeString(this.time);
		dest.writeString(this.focal);
		dest.writeString(this.shutter);
		dest.writeString(this.aperture);
		dest.writeString(this.flash);
		dest.writeString(this.whiteBalance);
		dest.writeString(this.orientation);
	}

	
	@Override
	public String toString() {
		// The iso field is printed under the label "ISO".
		return "ExifInfo [" 
				+ "maker=" + maker + ", model=" + model + ", ISO="
				+ iso + ", width=" + width + ", height=" + height + ", time="
				+ time + ", focal=" + focal + ", shutter=" + shutter + ", aperture="
				+ aperture + ", flash=" + flash + ", whiteBalance="
				+ whiteBalance + ", orientation=" + orientation + "]";
	}
	
}
