/*
 * Carries a post id and a cover thumbnail URL, built from a JSON object by fromJson; the class is
 * Serializable.
 */
package cn.dradaria.neoshare.discovery.model;

import org.json.JSONObject;

import java.io.Serializable;

public class HotPost implements Serializable {

    private String id;
    private String coverThumbnailUrl;

    /**
     * Returns null for a null object. Otherwise optString yields an empty string, not null, for a
     * missing "id" or "cover_thumbnail_url", so neither field is null after this call.
     */
    public static HotPost fromJson(JSONObject obj) {
        if(null == obj) return null;
        HotPost ret = new HotPost();

        ret.setId(obj.optString("id"));
        ret.setCoverThumbnailUrl(obj.optString("cover_thumbnail_url"));
        return ret;
    }

    public void setId(String s) {
        this.id = s;
    }

    public String getCoverThumbnailUrl() {
        return coverThumbnailUrl;
    }

    public void setCoverThumbnailUrl(String s) {
        this.coverThumbnailUrl = s;
    }

    @Override
    public String toString() {
        return "HotPost{" +
                "id='" + id + '\'' +
                ", coverThumbnail='" + coverThumbnailUrl + '\'' +
                '}';
    }
}
