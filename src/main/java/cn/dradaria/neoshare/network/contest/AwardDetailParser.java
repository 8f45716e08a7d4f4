/*
 * Turns one JSON object describing an award into an Award, filling its cover, video, ranking and
 * share fields. It then attaches a nested user and a list of photos when those keys are present.
 * parseData builds a fresh Award on every call and stores it in the award field, which getAward
 * and getParsedResult hand back, so a result exists only after parseData has run and reflects the
 * last input. Nested objects go to UserParser and PhotoParser, each given its object as a string
 * because their parseData takes text.
 */
package cn.dradaria.neoshare.network.contest;

import cn.dradaria.neoshare.contest.model.Award;
import cn.dradaria.neoshare.feed.model.Photo;
import cn.dradaria.neoshare.network.circle.parser.UserParser;
import cn.dradaria.neoshare.network.request.JsonBaseParser;
import cn.dradaria.neoshare.service.parser.PhotoParser;

import com.welvilio.agent.android.instrumentation.Instrumented;
import com.welvilio.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Instrumented
public class AwardDetailParser extends JsonBaseParser {

    /**
     * Null until parseData runs; each parse replaces it rather than merging into it.
     */
    Award award;

    @Override
    public Object getParsedResult() {
        return getAward();
    }

    public Award getAward() {
        return award;
    }

    @Override
    protected void parseData(String data) throws JSONException {
        award = new Award();
        // Missing keys do not throw below: optString gives "", optInt 0 and optBoolean false, so
        // "{}" still yields an Award with blank fields.
        JSONObject obj = new JSONObject(data);
        award.setId(obj.optString("id"));
        // The thumbnail URL is set a second time from cover_thumbnail_url further down.
        award.getCover().setThumbUrl(obj.optString("cover"));
        award.setType(obj.optInt("type"));
        award.setVideoTime(obj.optInt("video_time"));
        award.setVideoUrl(obj.optString("video_url"));
        award.getCover().setDetailUrl(obj.optString("cover_detail_url"));
        award.getCover().setOriginUrl(obj.optString("cover_orginal_url"));
        award.getCover().setThumbUrl(obj.optString("cover_thumbnail_url"));
        award.setPhotoCount(obj.optInt("photo_count"));
        award.setFavorite(obj.optBoolean("is_favorite"));
        award.getCover().setDetailWidth(obj.optInt("cover_detail_width"));
        award.getCover().setDetailHeight(obj.optInt("cover_detail_height"));
        award.parseDate(obj.optString("prize_level"));
        award.setRemark2(obj.optString("review_comment"));
        award.setObjectName(obj.optString("obj_name"));
        award.setAwardType(obj.optInt("award_type"));
        award.setWapUrl(obj.optString("wap_share_url"));
        
        // has is true even for a JSON null value, and getJSONObject then throws JSONException,
        // stopping the rest of parseData.
        if (obj.has("user")) {
            JSONObject campusJson = obj.getJSONObject("user");
            UserParser parser_user = new UserParser();
            parser_user.parseData(JSONObjectInstrumentation.toString(campusJson));
            award.setUser(parser_user.getUser());
        }
        if(obj.has("postDetails")) {
            JSONArray postDeatils = obj.getJSONArray("postDetails");
            List<Photo> photos = new ArrayList<Photo>();
            // An empty postDetails array still sets an empty, non-null photo list; without the
            // key, setPhotos is never called.
            if (postDeatils != null && postDeatils.length() > 0) {
                for (int i = 0; i < postDeatils.length(); i++) {
                    // Every element must be an object, or getJSONObject throws and stops the loop
                    // before any photos are set.
                    JSONObject tempObj = postDeatils.getJSONObject(i);
                    PhotoParser photoParser = new PhotoParser();
                    photoParser.parseData(JSONObjectInstrumentation.toString(tempObj));
                    photos.add(photoParser.getPhoto());
                }
            }
            award.setPhotos(photos);
        }
    }
}
