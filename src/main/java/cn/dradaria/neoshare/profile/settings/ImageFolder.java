/*
 * Holds a named image folder with its path and list of ImageItem, sortable by name and passable
 * through a Parcel. compareTo casts its argument to ImageFolder and compares names, so sorting
 * needs a non-null name on every folder and only ImageFolder elements. writeToParcel writes name,
 * path and images in that order, and the Parcel constructor reads them back in the same order, so
 * the two must change together; CREATOR rebuilds instances through that constructor.
 */
package cn.dradaria.neoshare.profile.settings;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * 图片文件夹
 */
public class ImageFolder implements Parcelable, Comparable {

    /** 图片文件夹名称 */
    private String name;

    /** 图片文件夹路径 */
    private String path;

    /** 本文件夹下的图片列表 */
    private List<ImageItem> images;

    @Override public int compareTo(Object another) {
        ImageFolder other = (ImageFolder) another;
        return this.name.compareTo(other.name);
    }

    /*********************
     * Getter and Setter *
     *********************/

    public final String getName() {
        return name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final String getPath() {
        return path;
    }

    public final void setPath(String path) {
        this.path = path;
    }

    public final List<ImageItem> getImages() {
        return images;
    }

    public final void setImages(List<ImageItem> images) {
        this.images = images;
    }

    public final int getImageCount() {
        // A folder whose list was never set counts as zero images instead of throwing.
        return images == null ? 0 : images.size();
    }

    /*******************
     * Parcelable Impl *
     *******************/

    @Override public int describeContents() {
        return 0;
    }

    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.path);
        dest.writeTypedList(this.images);
    }

    public ImageFolder() {
    }

    protected ImageFolder(Parcel in) {
        this.name = in.readString();
        this.path = in.readString();
        // createTypedArrayList pairs with writeTypedList and uses ImageItem.CREATOR to rebuild
        // each element.
        this.images = in.createTypedArrayList(ImageItem.CREATOR);
    }

    public static final Creator<ImageFolder> CREATOR = new Creator<ImageFolder>() {
        @Override public ImageFolder createFromParcel(Parcel source) {
            return new ImageFolder(source);
        }

        @Override public ImageFolder[] newArray(int size) {
            return new ImageFolder[size];
        }
    };
}
