package cn.dradaria.neoshare.service.response;

import cn.dradaria.neoshare.discovery.model.NeoLabel;
import cn.dradaria.neoshare.service.parser.JsonBaseParser;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The label search's answer: the labels whose name holds the words, in the server's order.
 */
public class SearchLabelResponse extends JsonBaseParser {

    private ArrayList<NeoLabel> labels;

    @Override
    public void parseData(String data) throws JSONException {
        JSONArray array = new JSONArray(data);
        labels = new ArrayList<NeoLabel>();
        for (int i = 0; i < array.length(); i++) {
            NeoLabel label = new NeoLabel();
            label.parse(array.getJSONObject(i).toString());
            labels.add(label);
        }
    }

    @Override
    public Object getParsedResult() {
        return labels;
    }
}
