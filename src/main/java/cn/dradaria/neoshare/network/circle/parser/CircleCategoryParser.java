/*
 * Converts a JSON array of categories into CircleSummary objects, storing id, name and iconUrl in
 * the circleName, circleIcon and circleNotice fields.
 */
package cn.dradaria.neoshare.network.circle.parser;

import cn.dradaria.neoshare.circle.model.CircleSummary;
import cn.dradaria.neoshare.network.request.JsonBaseParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CircleCategoryParser extends JsonBaseParser {
    private List<CircleSummary> categories;

    @Override
    public Object getParsedResult() {
        return getCategories();
    }

    @Override
    public void parseData(String data) throws JSONException {
        JSONArray json = new JSONArray(data);
        int length = json.length();
        // An empty array leaves categories unassigned, so getCategories returns null, or the
        // result of an earlier parse, rather than an empty list.
        if (length > 0) {
            categories = new ArrayList<CircleSummary>();
            for (int i = 0; i < length; i++) {
                CircleSummary item = parseCategory(json.getJSONObject(i));
                categories.add(item);
            }
        }
    }

    /**
     * optString turns absent keys into empty strings.
     */
    private CircleSummary parseCategory(JSONObject json) throws JSONException {
        CircleSummary circle = new CircleSummary();
        circle.setCircleName(json.optString("id"));
        circle.setCircleIcon(json.optString("name"));
        circle.setCircleNotice(json.optString("iconUrl"));
        return circle;
    }

    public List<CircleSummary> getCategories() {
        return categories;
    }
}
