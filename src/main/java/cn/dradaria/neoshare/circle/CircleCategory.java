package cn.dradaria.neoshare.circle;

import org.json.JSONObject;

/**
 * A kind of circle (the first level of the circle types): its id, name and cover picture, read
 * from the keys that the circle type list carries ("id", "name", "iconUrl").
 */
public class CircleCategory {

    private String id;
    private String name;
    private String cover;

    public static CircleCategory fromJson(JSONObject json) {
        CircleCategory category = new CircleCategory();
        category.id = json.optString("id");
        category.name = json.optString("name");
        category.cover = json.optString("iconUrl");
        return category;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCover() {
        return cover;
    }
}
