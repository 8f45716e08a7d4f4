/*
 * Describes one album category: its id, display name, sort value and an optional album tied to it,
 * built from JSON and carried as a Parcelable. The pager adapter reads the id and name for its
 * tabs and the album for the selected page.
 */
package cn.dradaria.neoshare.album.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class AlbumType implements Parcelable {

    /**
     * Expects a non-null object, since it calls optInt on it directly. A missing or non-object
     * "album" key makes optJSONObject return null, which Album.fromJson turns into a null album.
     */
    public static AlbumType fromJson(JSONObject jsonObject) {
        AlbumType albumType = new AlbumType();
        albumType.setTypeId(jsonObject.optInt("id"));
        albumType.setTypeName(jsonObject.optString("name"));
        albumType.setSortOrder(jsonObject.optInt("sort"));
        albumType.setAlbum(Album.fromJson(jsonObject.optJSONObject("album")));
        return albumType;
    }

    public AlbumType() {
        super();
    }

    private int typeId;
    private String typeName;
    private int sortOrder;
    private Album album;

    public int getTypeId() {
        return typeId;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public Album getAlbum() {
        return album;
    }

    public void setAlbum(Album album) {
        this.album = album;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcel order is typeId, sortOrder, typeName, album, which matches the Parcel constructor
     * rather than the field declaration order; a null album is written and read back as null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.typeId);
        dest.writeInt(this.sortOrder);
        dest.writeString(this.typeName);
        dest.writeParcelable(this.album, 0);
    }

    protected AlbumType(Parcel in) {
        this.typeId = in.readInt();
        this.sortOrder = in.readInt();
        this.typeName = in.readString();
        this.album = in.readParcelable(Album.class.getClassLoader());
    }

    public static final Creator<AlbumType> CREATOR = new Creator<AlbumType>() {
        public AlbumType createFromParcel(Parcel source) {
            return new AlbumType(source);
        }

        public AlbumType[] newArray(int size) {
            return new AlbumType[size];
        }
    };
}
