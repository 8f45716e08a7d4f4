/*
 * Stores a photo's camera EXIF details, mostly as strings with width and height as ints, and moves
 * them through a Parcel field by field. The string fields start as empty strings and the size
 * fields as 0, so an object made by the no-arg constructor reports blanks rather than null. The
 * Parcel reader and writer must keep the same twelve-field order.
 */
package cn.dradaria.neoshare.feed.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class ExifInfo implements Parcelable {
    /**
     * String names, one for each field below; they are static but not final.
     */
    public static String MAKER_KEY = "maker";
    public static String MODEL_KEY = "model";
    public static String ISO_KEY = "iso";
    public static String WIDTH_KEY = "width";
    public static String HEIGHT_KEY = "height";
    public static String TIME_KEY = "time";
    public static String FOCAL_KEY = "focal";
    public static String SHUTTER_KEY = "shutter";
    public static String APERTURE_KEY = "aperture";
    public static String FLASH_KEY = "flash";
    public static String WHITE_BALANCE_KEY = "whiteBalance";
    public static String ORIENTATION_KEY = "orientation";

    private String maker = "";
    private String model = "";
    private String iso = "";
    private int width = 0;
    private int height = 0;
    private String time = "";
    private String focal = "";
    private String shutter = "";
    private String aperture = "";
    private String flash = "";
    private String whiteBalance = "";
    private String orientation = "";

    public ExifInfo() {
    }

    /**
     * Reads in exactly the order writeToParcel writes: maker, model, iso, width, height, time,
     * focal, shutter, aperture, flash, whiteBalance, orientation. Any change to one method must be
     * mirrored in the other.
     */
    public ExifInfo(Parcel in) {
        this.maker = in.readString();
        this.model = in.readString();
        this.iso = in.readString();
        this.width = in.readInt();
        this.height = in.readInt();
        this.time = in.readString();
        this.focal = in.readString();
        this.shutter = in.readString();
        this.aperture = in.readString();
        this.flash = in.readString();
        this.whiteBalance = in.readString();
        this.orientation = in.readString();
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

    public void setIso(String iSO) {
        iso = iSO;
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

    /**
     * True only when model and maker are both null or empty. For example, maker "" with model "X"
     * gives false, and both "" gives true.
     */
    public boolean isMakerAndModelEmpty() {
        if (TextUtils.isEmpty(model) && TextUtils.isEmpty(maker)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Strings set to null through a setter are written as null and come back as null, not as the
     * empty default.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(maker);
        dest.writeString(model);
        dest.writeString(iso);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeString(time);
        dest.writeString(focal);
        dest.writeString(shutter);
        dest.writeString(aperture);
        dest.writeString(flash);
        dest.writeString(whiteBalance);
        dest.writeString(orientation);
    }

    /**
     * Creator used by Parcel to rebuild an ExifInfo through the Parcel constructor; newArray
     * returns an array of nulls of the requested size.
     */
    public static final Parcelable.Creator<ExifInfo> CREATOR = new Parcelable.Creator<ExifInfo>() {
        public ExifInfo createFromParcel(Parcel in) {
            return new ExifInfo(in);
        }

        public ExifInfo[] newArray(int size) {
            return new ExifInfo[size];
        }
    };

    @Override
    public String toString() {
        // Builds one line with every field, each labelled by its field name except iso, which
        // prints as ISO; empty fields print as nothing after the equals sign.
        return "ExifInfo [maker=" + maker + ", model=" + model + ", ISO="
                + iso + ", width=" + width + ", height=" + height
                + ", time=" + time+ ", focal=" + focal + ", shutter=" + shutter
                + ", aperture=" + aperture + ", flash=" + flash
                + ", whiteBalance=" + whiteBalance + ", orientation="
                + orientation + "]";
    }
}
