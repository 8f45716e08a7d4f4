/*
 * Parses a JSON reply into a list of CameraSkillFeed entries and stores it, paired with the result
 * code, in an ApiResponse. parseData runs the base parsing first, then reads the "feeds" array and
 * maps each object through parseFeed. getParsedResult and getResult both return the stored
 * ApiResponse.
 */
package cn.dradaria.neoshare.network.request.camera.parser;

import cn.dradaria.neoshare.discovery.cameraskill.CameraSkillFeed;
import cn.dradaria.neoshare.network.core.ApiResponse;
import cn.dradaria.neoshare.network.request.JsonBaseParser;
import cn.dradaria.neoshare.utils.NeoLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CameraSkillFeedParser extends JsonBaseParser {

    private static final String logTag = CameraSkillFeedParser.class.getSimpleName();
    /**
     * Stays null until a reply containing a "feeds" key is parsed. A reply without that key leaves
     * any earlier value in place.
     */
    private ApiResponse<List<CameraSkillFeed>> feedResult;

    @Override
    public Object getParsedResult() {
        return getResult();
    }

    public ApiResponse<List<CameraSkillFeed>> getResult() {
        return feedResult;
    }

    @Override
    protected void parseData(String rawString) throws JSONException {

        NeoLog.info(logTag, "------->parseData: " + rawString);

        super.parseData(rawString);
        JSONObject root = new JSONObject(rawString);
        if (root != null) {

            if (!root.has("feeds")) {
                return;
            }

            JSONArray arr = root.getJSONArray("feeds");
            List<CameraSkillFeed> feeds = new ArrayList<CameraSkillFeed>();

            int size = arr.length();
            for (int i = 0; i < size; i++) {
                JSONObject jo = arr.getJSONObject(i);
                feeds.add(parseFeed(jo));
            }

            // Built after super.parseData, so getResultCode reflects whatever the base parsing
            // set. For example, three feed objects give an ApiResponse with that code and a
            // three-element list.
            feedResult = ApiResponse.of(getResultCode(), feeds);
        }
    }

    /**
     * The opt getters turn a missing field into an empty string or 0 instead of throwing. An array
     * element that is not an object makes getJSONObject throw.
     */
    private CameraSkillFeed parseFeed(JSONObject jo) {
        CameraSkillFeed feed = new CameraSkillFeed();
        feed.setFeedUrl(jo.optString("feedurl"));
        feed.setCoverUrl(jo.optString("coverurl"));
        feed.setDesc(jo.optString("desc"));
        feed.setCoverOriginalHeight(jo.optInt("photoOriginHeight"));
        feed.setCoverOriginalWidth(jo.optInt("photoOriginWidth"));
        return feed;
    }
}
