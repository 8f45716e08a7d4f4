/*
 * Holds one camera skill category as a name and a numeric id, which can be filled in by hand
 * through the setters or built from a JSON object with fromJson.
 */
package cn.dradaria.neoshare.discovery.cameraskill;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraSkillCategory {
    private String name;
    private int id;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Uses optString and optInt, so a missing or mistyped key falls back to org.json's defaults
     * (id becomes 0) instead of throwing.
     */
    public static CameraSkillCategory fromJson(JSONObject jsonObject) throws JSONException {
        CameraSkillCategory category = new CameraSkillCategory();
        category.setName(jsonObject.optString("name"));
        category.setId(jsonObject.optInt("id"));
        return category;
    }
}
