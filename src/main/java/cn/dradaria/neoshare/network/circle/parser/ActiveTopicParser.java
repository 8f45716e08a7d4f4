/*
 * Builds one FetchedActiveTopic from a JSON object, copying each response key into a model setter
 * with optString, optInt or optLong, so missing keys get defaults instead of throwing. Integer
 * codes for topic type and receive status go through small lookup helpers. The awards array is
 * flattened into one multi-line string, and the award image URLs become a list. Each parseData
 * call replaces any earlier topic, and getTopic returns null before the first call.
 */
package cn.dradaria.neoshare.network.circle.parser;

import cn.dradaria.neoshare.circle.model.CircleTopic.CircleTopicType;
import cn.dradaria.neoshare.circle.model.FetchedActiveTopic;
import cn.dradaria.neoshare.circle.model.FetchedActiveTopic.StatusType;
import cn.dradaria.neoshare.network.request.JsonBaseParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActiveTopicParser extends JsonBaseParser {
    private FetchedActiveTopic topic;

    @Override
    public Object getParsedResult() {
        return getTopic();
    }

    @Override
    protected void parseData(String data) throws JSONException {
        // Base-class parsing of the same text runs before this object is read.
        super.parseData(data);
        JSONObject json = new JSONObject(data);
        topic = new FetchedActiveTopic();
        // official_subject_name wins over name; if neither key exists the topic name is left
        // unset.
        if (json.has("official_subject_name")) {
            topic.setName(json.getString("official_subject_name"));
        } else if (json.has("name")) {
            topic.setName(json.getString("name"));
        }
        topic.setRemark(json.optString("official_subject_id"));
        topic.setTopicId(json.optString("subject_id"));
        topic.setCover(json.optString("cover"));
        topic.setDescription(json.optString("intro"));
        topic.setMasterCircleId(json.optString("circle_id"));
        topic.setMasterCircleName(json.optString("circle_name"));
        // A missing subject_type becomes 0, which maps to the normal type.
        topic.setType(toTopicType(json.optInt("subject_type", 0)));
        // optLong and optInt return 0 for absent or non-numeric keys unless a default is passed,
        // so these numeric fields fall back to 0.
        topic.setRewardAmount(json.optLong("activi_start_time"));
        topic.setParticipantCount(json.optLong("activi_end_time"));
        topic.setStartTime(json.optLong("subject_receive_startTime"));
        topic.setEndTime(json.optLong("subject_receive_endTime"));
        topic.setDeadline(json.optLong("check_start_time"));
        topic.setReviewTime(json.optLong("check_end_time"));
        topic.setSummary(json.optString("activi_required"));
        // A missing receive_status defaults to 1, which maps to enable.
        topic.setStatus(toStatusType(json.optInt("receive_status", 1)));
        topic.setLimit(json.optInt("count"));
        topic.setRewardCount(json.optInt("last_day", 0));
        topic.setMaxCount(json.optInt("last_hours", 0));
        // Featured only when apply_status is exactly 1; an absent key gives 0 and so false.
        topic.setFeatured(1 == json.optInt("apply_status"));
        if (json.has("awards")) {
            // optJSONArray yields null when the value is not an array, and formatAwards then
            // returns null.
            topic.setAuthorName(formatAwards(json.optJSONArray("awards")));
        }
        if (json.has("award_url")) {
            topic.setImages(parseAwardUrls(json.optJSONArray("award_url")));
        }
    }

    public FetchedActiveTopic getTopic() {
        return topic;
    }

    /**
     * Codes 0, 1 and 2 map to normal, award and credit; any other code falls back to normal.
     */
    private CircleTopicType toTopicType(int nativeInt) {
        if (nativeInt == 0) {
            return CircleTopicType.normal;
        } else if (nativeInt == 1) {
            return CircleTopicType.award;
        } else if (nativeInt == 2) {
            return CircleTopicType.credit;
        }
        return CircleTopicType.normal;
    }

    /**
     * Codes 1, 2 and 3 map to enable, check and beginsoon; any other code is treated as enable.
     */
    private StatusType toStatusType(int nativeInt) {
        if (nativeInt == 1) {
            return StatusType.enable;
        } else if (nativeInt == 2) {
            return StatusType.check;
        } else if (nativeInt == 3) {
            return StatusType.beginsoon;
        }
        return StatusType.enable;
    }

    /**
     * Each award becomes its name, a separator literal, its user_limit count plus a suffix
     * literal, then its description. Awards are joined by newlines with none after the last, so
     * two awards give exactly two lines. An empty array gives an empty string.
     */
    private String formatAwards(JSONArray json) throws JSONException {
        if (json == null) {
            return null;
        }
        int length = json.length();
        String awardString = "";
        for (int i = 0; i < length; i++) {
            JSONObject award = json.getJSONObject(i);
            awardString += award.optString("award_name") + "：";
            awardString += award.optInt("user_limit") + "名、";
            awardString += award.optString("award_description");
            if (i < length - 1) {
                awardString += "\n";
            }
        }
        return awardString;
    }

    private List<String> parseAwardUrls(JSONArray json) throws JSONException {
        int length = json.length();
        List<String> urls = new ArrayList<String>();
        for (int i = 0; i < length; i++) {
            // getString coerces non-string entries to their text form.
            urls.add(json.getString(i));
        }
        return urls;
    }

}
