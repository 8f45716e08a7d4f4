/*
 * Parses one circle topic detail reply into a CircleTopicItem wrapped in an ApiResponse. The
 * subject_type picks the item's kind. Only items that report isPendingOrOver get activity fields,
 * award text and award image URLs, while every item gets the basic fields and prize previews.
 * toResult returns the parsed response or, if parseData never finished, a response built from the
 * result and error codes alone.
 */
package cn.dradaria.neoshare.network.circle.parser;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.circle.model.CircleTopic;
import cn.dradaria.neoshare.circle.model.CircleTopicItem;
import cn.dradaria.neoshare.discovery.model.PreviewedAward;
import cn.dradaria.neoshare.network.core.ApiResponse;
import cn.dradaria.neoshare.network.request.JsonBaseParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CircleTopicItemParser extends JsonBaseParser {

    private ApiResponse<CircleTopicItem> result;

    @Override
    public Object getParsedResult() {
        return toResult();
    }

    @Override
    public void parseData(String data) throws JSONException {
        super.parseData(data);
        JSONObject json = new JSONObject(data);
        // A missing subject_type falls back to the normal type's native code.
        int type = json.optInt("subject_type", CircleTopic.CircleTopicType.normal.nativeInt);
        CircleTopicItem topic = new CircleTopicItem(type);
        if (topic.isPendingOrOver()) {
            parseActivity(topic, json);
        }
        topic.setCoverUrl(json.optString("id"));
        topic.setSubject(json.optString("name"));
        topic.setDescription(json.optString("intro"));
        topic.setCreatedTime(json.optLong("update_time"));
        topic.setLocation(json.optString("cover"));
        topic.setCategory(json.optInt("post_count"));
        topic.setRole(json.optInt("role"));
        topic.setSignature(json.optString("circle_id"));
        topic.setTitle(json.optString("circle_name"));
        // Pinned only when is_default equals 1.
        topic.setPinned(1 == json.optInt("is_default"));
        topic.setVisibility(json.optInt("is_top"));
        topic.setAuthorAvatar(json.optString("mobile_url"));
        // optJSONArray gives null for an absent or non-array prizes key, and parsePrizes then
        // returns null rather than an empty list.
        topic.setPreviewedAwards(parsePrizes(json.optJSONArray("prizes")));
        // Assigned only after every field has been read; an exception earlier leaves result null,
        // and toResult then builds a response from the codes.
        result = ApiResponse.of(getResultCode(), topic);
    }

    private void parseActivity(CircleTopicItem topic, JSONObject json) throws JSONException {
        topic.setParticipantCount(json.optInt("activity_status"));
        topic.setEndTime(json.optLong("activi_start_time"));
        topic.setStartTime(json.optLong("activi_end_time"));
        topic.setRewardCount(json.optInt("last_day"));
        topic.setRewardDescription(json.optString("activi_required"));
        topic.setParticipantLimit(json.optInt("last_hours"));
        if (json.has("awards")) {
            // getJSONArray throws JSONException when awards is present but not an array, which
            // aborts parseData.
            topic.setRewardName(formatAwards(json.getJSONArray("awards")));
        }
        if (json.has("award_url")) {
            topic.setImages(parseAwardUrls(json.getJSONArray("award_url")));
        }
    }

    /**
     * Each line is the name, the user_limit, the unit text, a space and then the description. For
     * example, name "Gold", limit "3" and description "prize" give "Gold3", then the unit text,
     * then " prize". Awards are separated by newlines with none at the end, and an empty array
     * gives an empty string.
     */
    private String formatAwards(JSONArray json) throws JSONException {
        int length = json.length();
        String awardString = "";
        for (int i = 0; i < length; i++) {
            JSONObject award = json.getJSONObject(i);
            awardString += award.optString("award_name");
            awardString += award.optString("user_limit");
            // The unit text is read from the application resources for every award.
            awardString += XApplication.getXResource().getString(R.string.award_unit);
            awardString += " ";
            awardString += award.optString("award_description");
            if (i < length - 1) {
                awardString += "\n";
            }
        }
        return awardString;
    }

    private List<String> parseAwardUrls(JSONArray json) throws JSONException {
        List<String> urls = new ArrayList<String>();
        int length = json.length();
        for (int i = 0; i < length; i++) {
            urls.add(json.getString(i));
        }
        return urls;
    }

    private List<PreviewedAward> parsePrizes(JSONArray json) throws JSONException {
        if (json == null) {
            return null;
        }
        List<PreviewedAward> data = new ArrayList<PreviewedAward>();
        for (int i = 0; i < json.length(); i++) {
            JSONObject o = json.getJSONObject(i);
            // Each prize keeps only coverUrl and name; missing keys become empty strings.
            PreviewedAward prize = new PreviewedAward(o.optString("coverUrl"), o.optString("name"));
            data.add(prize);
        }
        return data;
    }

    public ApiResponse<CircleTopicItem> toResult() {
        // Builds a response from the codes alone when no parsed result exists, and keeps it for
        // later calls.
        if (result == null) {
            result = ApiResponse.<CircleTopicItem> of(getResultCode(), getErrorCode());
        }
        return result;
    }
}
