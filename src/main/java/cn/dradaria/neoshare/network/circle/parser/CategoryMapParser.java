/*
 * Reads a JSON array of categories, each with an id, a name and an optional children array, into
 * two maps keyed by category id. One map holds the category's child circles and the other its
 * display name. A category is stored only when it has a non-empty id, a non-empty name and at
 * least one child, so both maps always hold the same keys. JSON errors are printed and swallowed,
 * leaving whatever entries were added before the error.
 */
package cn.dradaria.neoshare.network.circle.parser;

import android.text.TextUtils;

import cn.dradaria.neoshare.circle.model.CircleSummary;
import cn.dradaria.neoshare.service.parser.JsonBaseParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryMapParser extends JsonBaseParser {
    private HashMap<String, List<CircleSummary>> childrenById;
    private HashMap<String, String> namesById;
    
    @Override
    public void parseData(String data) throws JSONException {
        try {
            // Both maps are rebuilt on every call; before the first call both getters return null.
            childrenById = new HashMap<String, List<CircleSummary>>();
            namesById = new HashMap<String, String>();
            JSONArray json = new JSONArray(data);
            int length = json.length();
            for (int i = 0; i < length; i++) {
                JSONObject item = json.getJSONObject(i);
                String id = "";
                String name = "";
                List<CircleSummary> children = new ArrayList<CircleSummary>();
                if (item.has("id")) {
                    id = item.getString("id");
                }
                if (item.has("name")) {
                    name = item.getString("name");
                }
                if (item.has("children")) {
                    // Children are read as JSON text and parsed again; a broken children array
                    // yields the items parsed so far, possibly none.
                    children.addAll(parseChildren(item.getString("children")));
                }
                // Example: an entry with id "7" and a name but an empty children array is left out
                // of both maps.
                if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(name)) {
                    // A duplicate id replaces the earlier entry in both maps.
                    if (children != null && children.size() > 0) {
                        childrenById.put(id, children);
                        namesById.put(id, name);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private List<CircleSummary> parseChildren(String data) throws JSONException {
        ArrayList<CircleSummary> result = new ArrayList<CircleSummary>();
        try {
            JSONArray json = new JSONArray(data);
            int length = json.length();
            for (int i = 0; i < length; i++) {
                JSONObject item = json.getJSONObject(i);
                CircleSummary circle = new CircleSummary();
                if (item.has("name")) {
                    // A child's name goes into the circleIcon field and its id into the circleName
                    // field, so consumers must read them from those fields.
                    circle.setCircleIcon(item.getString("name"));
                }
                if (item.has("id")) {
                    circle.setCircleName(item.getString("id"));
                }
                result.add(circle);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public HashMap<String, List<CircleSummary>> getChildrenById() {
        return childrenById;
    }

    public HashMap<String, String> getNamesById() {
        return namesById;
    }
}
