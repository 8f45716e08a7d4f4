/*
 * Parses a response whose body is a JSON array into a list of RecommendItem, which is also
 * returned as the parsed result.
 */
package cn.dradaria.neoshare.discovery.model;

import cn.dradaria.neoshare.network.request.JsonBaseParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class RecommendList extends JsonBaseParser{

    private List<RecommendItem> items;

    @Override
    public Object getParsedResult() {
       return getItems();
    }

    public List<RecommendItem> getItems() {
        return items;
    }

    /**
     * Runs the base parsing first, then replaces items with a new list, so an empty array yields
     * an empty list rather than null; before the first parse getItems returns null. A body that is
     * not an array, or an element that is not an object, throws JSONException to the caller.
     */
    @Override
    protected void parseData(String res) throws JSONException {
        super.parseData(res);

        items = new ArrayList<RecommendItem>();

        JSONArray array = new JSONArray(res);
        if(0 == array.length()) return;
        final int len = array.length();
        for(int i=0; i<len; ++i) {
            items.add(RecommendItem.fromJson(array.getJSONObject(i)));
        }
    }
}
