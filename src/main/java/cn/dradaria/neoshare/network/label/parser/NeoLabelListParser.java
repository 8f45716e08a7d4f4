/*
 * Parses the "data" part of a reply into groups of labels. The data is a JSON array where each
 * object gives a group id, name and type plus an optional "tags" array. The result is an
 * ApiResponse built from the parser's current result and error codes, with the group list as its
 * data.
 */
package cn.dradaria.neoshare.network.label.parser;

import cn.dradaria.neoshare.discovery.model.NeoLabel;
import cn.dradaria.neoshare.discovery.model.NeoLabelList;
import cn.dradaria.neoshare.network.core.ApiResponse;
import cn.dradaria.neoshare.network.request.JsonBaseParser;
import cn.dradaria.neoshare.utils.NeoLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NeoLabelListParser extends JsonBaseParser {

    private static final String TAG = NeoLabelListParser.class.getSimpleName();
    /**
     * Stays null until parseData runs; getParsedResult and getResult both return it.
     */
    ApiResponse<List<NeoLabelList>> result;

    @Override
    public Object getParsedResult() {
        return getResult();
    }
    
    public ApiResponse<List<NeoLabelList>> getResult() {
        return result;
    }

    @Override
    protected void parseData(String data) throws JSONException {
        // result is created before the try, so if parsing fails inside it, the codes are kept but
        // setData is never called.
        result = new ApiResponse<List<NeoLabelList>>(getResultCode(), getErrorCode());
        ArrayList<NeoLabelList> labelLists = new ArrayList<NeoLabelList>();
        try {
            NeoLog.info(TAG, data);
            JSONArray json = new JSONArray(data);
            int size = json.length();
            for (int i = 0; i < size; i++) {
                NeoLabelList item = new NeoLabelList();
                JSONObject object = json.getJSONObject(i);
                // The opt lookups fill in 0 or "" when a key is missing instead of throwing.
                item.id = object.optInt("id");
                item.name = object.optString("name");
                item.type = object.optString("type");
                // A group without "tags" keeps whatever labels NeoLabelList starts with.
                if (object.has("tags")) {
                    JSONArray tagsJson = object.getJSONArray("tags");
                    ArrayList<NeoLabel> tags = new ArrayList<NeoLabel>();
                    int subSize = tagsJson.length();
                    for (int k = 0; k < subSize; k++) {
                        NeoLabel label = new NeoLabel();
                        // Each tag entry is read as a string and handed to NeoLabel.parse.
                        label.parse(tagsJson.getString(k));
                        tags.add(label);
                    }
                    item.labels = tags;
                }
                labelLists.add(item);
            }
            result.setData(labelLists);
        } catch (Exception e) {
            NeoLog.info(TAG, "NeoLabelParser Exception = " + e.getMessage());
        }
    }
}
