/*
 * Holds one album's id, name, cover URL and type id, parsed from a JSON object and passed between
 * components as a Parcelable.
 */
package cn.dradaria.neoshare.album.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class Album implements Parcelable {
    private int albumId;
    private String albumName;
    private String coverUrl;
    private int albumTypeId;

    public Album() {
        super();
    }


    /**
     * Returns null for a null object. Missing keys become 0 for the ints and an empty string for
     * the texts, because optInt and optString supply those defaults.
     */
    public static Album fromJson(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }

        Album album = new Album();
        album.setAlbumId(jsonObject.optInt("id"));
        album.setAlbumName(jsonObject.optString("name"));
        album.setCoverUrl(jsonObject.optString("cover"));
        album.setAlbumTypeId(jsonObject.optInt("albumTypeId"));

        return album;
    }

    public int getAlbumId() {
        return albumId;
    }

    public void setAlbumId(int albumId) {
        this.albumId = albumId;
    }

    public String getAlbumName() {
        return albumName;
    }

    public void setAlbumName(String albumName) {
        this.albumName = albumName;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public int getAlbumTypeId() {
        return albumTypeId;
    }

    public void setAlbumTypeId(int albumTypeId) {
        this.albumTypeId = albumTypeId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes fields in the order the Parcel constructor reads them back; changing one side without
     * the other shifts every later value.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.albumId);
        dest.writeString(this.albumName);
        dest.writeString(this.coverUrl);
        dest.writeInt(this.albumTypeId);
    }

    protected Album(Parcel in) {
        this.albumId = in.readInt();
        this.albumName = in.readString();
        this.coverUrl = in.readString();
        this.albumTypeId = in.readInt();
    }

    /**
     * Lets Android rebuild Album instances, and arrays of them, from a Parcel, as AlbumType does
     * when reading its nested album.
     */
    public static final Creator<Album> CREATOR = new Creator<Album>() {
        public Album createFromParcel(Parcel source) {
            return new Album(source);
        }

        public Album[] newArray(int size) {
            return new Album[size];
        }
    };
}
