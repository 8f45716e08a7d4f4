/*
 * Parses the JSON data of a camera skill reply into a list of CameraSkillCategory. Each entry of
 * the types array is built by CameraSkillCategory.fromJson, and getParsedResult and getSkills both
 * return that list.
 */
package cn.dradaria.neoshare.network.request.parser;

import cn.dradaria.neoshare.discovery.cameraskill.CameraSkillCategory;
import cn.dradaria.neoshare.network.request.JsonBaseParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CameraSkillParser extends JsonBaseParser {
    private List<CameraSkillCategory> skills;

    @Override
    public Object getParsedResult() {
        return getSkills();
    }

    public List<CameraSkillCategory> getSkills() {
        return skills;
    }

    @Override
    protected void parseData(String data) throws JSONException {
        JSONObject object = new JSONObject(data);
        JSONArray array = object.optJSONArray("types");
        // Without a types array, skills stays null rather than empty, so callers of getSkills must
        // check for null.
        if (array != null) {
            skills = new ArrayList<>();
            int len = array.length();
            for (int i = 0; i < len; ++i) {
                // getJSONObject throws if an entry is not an object, which ends parseData with the
                // list only partly filled.
                JSONObject json = array.getJSONObject(i);
                CameraSkillCategory category = CameraSkillCategory.fromJson(json);
                skills.add(category);
            }

        }
    }
}
