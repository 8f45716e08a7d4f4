package cn.dradaria.neoshare.service.parser;

import org.json.JSONException;
import org.json.JSONObject;

import cn.dradaria.neoshare.discovery.Expert;

/**
 * An expert's profile answer: on success (result code 1) the expert under "data" (expert_id,
 * name, title, avatar, introduction, reviewed_count).
 */
public class ExpertInfoParser extends BaseResultParser {

    private Expert expert;

    @Override
    public void parse(String jsonStr) {
        super.parse(jsonStr);
        if (getResultCode() == 1) {
            try {
                expert = parseExpert(new JSONObject(jsonStr).getJSONObject("data"));
            } catch (JSONException e) {
                setResultCode(0);
            }
        }
    }

    public static Expert parseExpert(JSONObject json) {
        Expert expert = new Expert();
        expert.setId(json.optInt("expert_id"));
        expert.setName(json.optString("name"));
        expert.setTitle(json.optString("title"));
        expert.setAvatarUrl(json.optString("avatar"));
        expert.setIntroduction(json.optString("introduction"));
        expert.setReviewedCount(json.optInt("reviewed_count"));
        return expert;
    }

    public Expert getExpert() {
        return expert;
    }
}
