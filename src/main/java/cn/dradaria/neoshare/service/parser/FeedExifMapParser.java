/*
 * Builds a map from post id to ExifInfo out of a JSON array, one entry per element, and parses
 * each exif string with a new ExifParser. A missing postDetailId gives a null key and a missing
 * exif gives a null value, and HashMap accepts both. When an id repeats, only the last element's
 * exif is kept.
 */
package cn.dradaria.neoshare.service.parser;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.feed.model.ExifInfo;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedExifMapParser extends JsonBaseParser {
    private Map<String, ExifInfo> exifByPostId;

    @Override
    public Object getParsedResult() {
        return exifByPostId;
    }

    @Override
    public void parseData(String data) throws JSONException {
        exifByPostId = new HashMap<String, ExifInfo>();
        JSONArray feeds = new JSONArray(data);
        LogUtil2.logInfoTag("FeedExifParser", "exif legth->" + feeds.length());
        for (int i = 0; i < feeds.length(); i++) {
            JSONObject item = feeds.getJSONObject(i);
            String postId = null;
            ExifInfo exif = null;
            if (item.has("postDetailId")) {
                postId = item.getString("postDetailId");
            }
            if (item.has("exif")) {
                ExifParser parser = new ExifParser();
                parser.parseData(item.getString("exif"));
                exif = parser.getExif();
            }
            exifByPostId.put(postId, exif);
        }
    }
}
