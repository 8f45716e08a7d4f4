package cn.dradaria.neoshare.service.parser;

import cn.dradaria.neoshare.photocontest.ContestPhotoItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the photos of a contest work (an album): each photo's path, with the real name of the
 * entrant who posted the work.
 */
public class ContestPhotoParser extends JsonBaseParser {

    private List<ContestPhotoItem> photos;

    @Override
    public void parseData(String data) throws JSONException {
        JSONObject album = new JSONObject(data);
        String realName = album.optString("real_name");
        photos = new ArrayList<ContestPhotoItem>();
        JSONArray array = album.optJSONArray("photos");
        for (int i = 0; array != null && i < array.length(); i++) {
            ContestPhotoItem item = new ContestPhotoItem();
            item.thumbnailUrl = array.getJSONObject(i).optString("url");
            item.realName = realName;
            photos.add(item);
        }
    }

    @Override
    public Object getParsedResult() {
        return photos;
    }

    /** The work's photos, or null when the answer held none. */
    public List<ContestPhotoItem> getPhotos() {
        return photos;
    }
}
