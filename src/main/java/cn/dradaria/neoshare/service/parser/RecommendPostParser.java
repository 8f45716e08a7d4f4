/*
 * Turns a JSON array of recommended posts into PhotoItem entries, copying cover URLs in several
 * sizes, video details, counts, flags and scores, and parsing any nested "user" object into a
 * SimpleUser. Every field except "user" is read with an opt method, so missing keys give defaults
 * (0, "", false or NaN) instead of errors. A JSONException is logged and ends the loop, keeping
 * the items already added.
 */
package cn.dradaria.neoshare.service.parser;

import com.welvilio.agent.android.instrumentation.Instrumented;
import com.welvilio.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.discovery.model.PhotoItem;
import cn.dradaria.neoshare.discovery.model.SimpleUser;
import cn.dradaria.neoshare.utils.NeoLog;

@Instrumented
public class RecommendPostParser extends JsonBaseParser {

    private static final String TAG = RecommendPostParser.class.getSimpleName();

    /**
     * Rebuilt on each parseData call; it stays null, or keeps an earlier result, when the input is
     * not a JSON array.
     */
    public ArrayList<PhotoItem> recommendPosts;

    @Override
    public Object getParsedResult() {
        return getRecommendPosts();
    }

    @Override
    public void parseData(String data) {
        // The whole raw response is logged before parsing.
        NeoLog.info(TAG, "parseData:" + data);
        try {
            JSONArray array = new JSONArray(data);
            recommendPosts = new ArrayList<PhotoItem>();
            for (int i = 0, len = array.length(); i < len; i++) {
                PhotoItem photoItem = new PhotoItem();
                JSONObject item = array.getJSONObject(i);
                if (item.has("user")) {
                    SimpleUser user = new SimpleUser();
                    JSONObject userJsonObj = item.getJSONObject("user");
                    // The nested user object is turned back into JSON text so that
                    // SimpleUser.parseJson can read it; for a JSONObject, the instrumentation
                    // helper's toString does the conversion.
                    user.parseJson(!(userJsonObj instanceof JSONObject) ? userJsonObj.toString() : JSONObjectInstrumentation.toString(userJsonObj));
                    photoItem.setUser(user);
                }
                photoItem.setId(item.optInt("id"));
                photoItem.setCover(item.optString("cover"));
                photoItem.setType(item.optInt("type"));
                photoItem.setVideoTime(item.optInt("video_time"));
                photoItem.setVideoUrl(item.optString("video_url"));
                photoItem.setNubiaTid(item.optInt("nubia_tid"));
                photoItem.setDetailUrl(item.optString("cover_detail_url"));
                photoItem.setOriginalUrl(item.optString("cover_orginal_url"));
                photoItem.setThumbnailUrl(item.optString("cover_thumbnail_url"));
                photoItem.setOriginalWidth(item.optInt("cover_original_width"));
                photoItem.setOriginalHeight(item.optInt("cover_original_height"));
                photoItem.setPhotoCount(item.optInt("photo_count"));
                // optBoolean accepts a boolean or the strings "true" and "false"; any other value,
                // or a missing key, gives false.
                photoItem.setFavorite(item.optBoolean("is_favorite"));
                photoItem.setSort(item.optInt("sort"));
                // Only 1 marks a panorama; any other value, or a missing key, gives false.
                photoItem.setPano(item.optInt("is_pano") == 1);
                photoItem.setScore(item.optDouble("photo_score"));
                photoItem.setMediaType(item.optInt("photo_status"));
                photoItem.setOssDeal(item.optInt("pic_deal", 0));
                photoItem.setFtUrl(item.optString("cover_ft_url"));
                photoItem.setLtUrl(item.optString("cover_lt_url"));
                photoItem.setMtUrl(item.optString("cover_mt_url"));
                photoItem.setXtUrl(item.optString("cover_xt_url"));
                recommendPosts.add(photoItem);
            }
        } catch (JSONException e) {
            LogUtil2.logErrorTag("hsa", "hsa-->RecommendPostParser exception :" + e.toString());
            e.printStackTrace();
        }
    }

    public ArrayList<PhotoItem> getRecommendPosts() {
        return recommendPosts;
    }
}
