/*
 * Collects labels from the tags array of a JSON object, handing each element's text to
 * NeoLabel.parse. The list is replaced before parsing, so getLabels returns null only before the
 * first response. Any exception is swallowed, which keeps the labels parsed up to the failure, and
 * a missing tags key yields an empty list.
 */
package cn.dradaria.neoshare.service.parser;

import cn.dradaria.neoshare.discovery.model.NeoLabel;
import cn.dradaria.neoshare.service.http.BaseResponse2;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LabelListParser2 extends BaseResponse2 {
    private ArrayList<NeoLabel> labels = null;

    public ArrayList<NeoLabel> getLabels() {
        return labels;
    }

    @Override
    public final void onRawResponse(String data) {
        labels = new ArrayList<NeoLabel>();
        try {
            JSONObject root = new JSONObject(data);
            if (root.has("tags")) {
                JSONArray tags = root.getJSONArray("tags");
                int count = tags.length();
                for (int i = 0; i < count; i++) {
                    NeoLabel label = new NeoLabel();
                    String tag = tags.getString(i);
                    label.parse(tag);
                    labels.add(label);
                }
            }
        } catch (Exception ignore) {
        }
    }
}
