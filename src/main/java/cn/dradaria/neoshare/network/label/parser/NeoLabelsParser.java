/*
 * Parses the "data" part of a tag-search reply, a JSON array of label objects, into an ApiResponse
 * holding a list of NeoLabel. The response carries the parser's result and error codes.
 */
package cn.dradaria.neoshare.network.label.parser;

import cn.dradaria.neoshare.discovery.model.NeoLabel;
import cn.dradaria.neoshare.network.core.ApiResponse;
import cn.dradaria.neoshare.network.request.JsonBaseParser;
import cn.dradaria.neoshare.utils.NeoLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NeoLabelsParser extends JsonBaseParser {
    private static final String TAG = NeoLabelsParser.class.getSimpleName();
    /**
     * Null until parseData runs.
     */
    ApiResponse<List<NeoLabel>> result;

    @Override
    public Object getParsedResult() {
        return getResult();
    }

    public ApiResponse<List<NeoLabel>> getResult() {
        return result;
    }

    @Override
    protected void parseData(String data) throws JSONException {
        // Rebuilt on every call, so a parser reused for a second reply drops the earlier list.
        result = new ApiResponse<List<NeoLabel>>(getResultCode(), getErrorCode());
        List<NeoLabel> labelList = new ArrayList<NeoLabel>();
        NeoLog.debug(TAG, "parseData:" + data);
        // There is no try here: a JSONException from a bad array or item leaves the method, and
        // setData is skipped even though result already exists.
        JSONArray array = new JSONArray(data);
        NeoLog.debug(TAG, "array size=" + array.length());
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            NeoLabel neoLabel = new NeoLabel();
            NeoLog.debug(TAG, "array item=" + json);
            // Missing keys give 0 or "" through optInt and optString.
            neoLabel.setId(json.optInt("id"));
            neoLabel.setName(json.optString("name"));
            neoLabel.setType(json.optString("type"));
            labelList.add(neoLabel);
        }
        result.setData(labelList);
    }
}
