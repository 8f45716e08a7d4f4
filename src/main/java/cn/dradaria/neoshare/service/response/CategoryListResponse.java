package cn.dradaria.neoshare.service.response;

import cn.dradaria.neoshare.circle.CircleCategory;
import cn.dradaria.neoshare.service.parser.JsonBaseParser;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The circle type list's answer: the kinds of circle it names, in its order.
 */
public class CategoryListResponse extends JsonBaseParser {

    private ArrayList<CircleCategory> categories;

    @Override
    public void parseData(String data) throws JSONException {
        JSONArray array = new JSONArray(data);
        categories = new ArrayList<CircleCategory>();
        for (int i = 0; i < array.length(); i++) {
            categories.add(CircleCategory.fromJson(array.getJSONObject(i)));
        }
    }

    @Override
    public Object getParsedResult() {
        return categories;
    }
}
