/*
 * Model for the cover item of an album: it reads the cover URL and pixel size from JSON and works
 * out how tall the cover must be to fill the device width at its own aspect ratio. The scaled
 * height is computed once, on first request, and then cached.
 */
package cn.dradaria.neoshare.album.model;

import cn.dradaria.neoshare.XApplication;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Item with type code 0 in the album item hierarchy; its fields are filled by parseBody.
 */
public class AlbumCover extends ItemAlbumBase {
    private String cover;
    private int coverWidth;
    private int coverHeight;
    /**
     * -1 marks "not computed yet"; getScaledHeight replaces it on first call and never resets it.
     */
    private int scaledHeight = -1;

    public AlbumCover() {
        super(0);
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public void setCoverWidth(int coverWidth) {
        this.coverWidth = coverWidth;
    }

    public void setCoverHeight(int coverHeight) {
        this.coverHeight = coverHeight;
    }

    /**
     * Once computed, the height is not recalculated, so width or height set after the first call
     * has no effect. Example: device width 1080 and cover 600x400 gives 1080 * 400 / 600 = 720. A
     * missing (zero) dimension falls back to a square of device width.
     */
    public int getScaledHeight() {
        if(scaledHeight == -1){
            int deviceWidth = XApplication.getDeviceWidth();
            if(coverWidth != 0 && coverHeight!=0 ){
                scaledHeight = deviceWidth * coverHeight / coverWidth;
            }else{
                scaledHeight = deviceWidth;
            }
        }
        return scaledHeight;

    }

    @Override
    protected void parseBody(JSONObject jObject) throws JSONException {
        // Each key is read only when present, so absent keys leave the previous field values in
        // place.
        if(jObject != null){
            if(jObject.has("cover")){
                setCover(jObject.getString("cover"));
            }
            if(jObject.has("cover_width")){
                setCoverWidth(jObject.getInt("cover_width"));
            }
            if(jObject.has("cover_height")){
                setCoverHeight(jObject.getInt("cover_height"));
            }
        }
    }
}
