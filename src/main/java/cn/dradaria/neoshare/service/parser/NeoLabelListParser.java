/*
 * Parses a JSON array of label groups into NeoLabelList objects, each with an id, name, type and
 * its own list of NeoLabel tags. Fields are set only when their keys are present, and each tag
 * string is handed to NeoLabel.parse. Any exception during parsing is caught and its message is
 * logged. The result then keeps only the groups completed before the failure.
 */
package cn.dradaria.neoshare.service.parser;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.discovery.model.NeoLabel;
import cn.dradaria.neoshare.discovery.model.NeoLabelList;

import com.welvilio.agent.android.instrumentation.Instrumented;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Instrumented
public class NeoLabelListParser extends JsonBaseParser {

    ArrayList<NeoLabelList> labelLists;

    @Override
    public Object getParsedResult() {
        return getLabelLists();
    }

    public ArrayList<NeoLabelList> getLabelLists() {
        return labelLists;
    }

    @Override
    public void parseData(String data) throws JSONException {
        // Created before the try block, so after an error the result is empty or partial rather
        // than null.
        labelLists = new ArrayList<NeoLabelList>();

        try {
            JSONArray jsonArray = new JSONArray(data);
            int length = jsonArray.length();
            for (int i = 0; i < length; i++) {
                NeoLabelList list = new NeoLabelList();
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                if (jsonObject.has("id")) {
                    // optInt yields 0 when the id cannot be read as a number, instead of throwing.
                    list.id = jsonObject.optInt("id");
                }

                if (jsonObject.has("name")) {
                    list.name = jsonObject.getString("name");
                }

                if (jsonObject.has("type")) {
                    list.type = jsonObject.getString("type");
                    LogUtil2.logDebugTag(tag, "type=" + list.type);
                }

                if (jsonObject.has("tags")) {
                    // A tags value that is not an array makes getJSONArray throw, which drops this
                    // group and every later one.
                    JSONArray tags = jsonObject.getJSONArray("tags");
                    LogUtil2.logDebugTag(tag, "tags:" + tags.toString());
                    ArrayList<NeoLabel> tagsList = new ArrayList<NeoLabel>();
                    int tagLen = tags.length();
                    for (int j = 0; j < tagLen; j++) {
                        NeoLabel label = new NeoLabel();
                        label.parse(tags.getString(j));
                        tagsList.add(label);
                    }

                    list.labels = tagsList;
                }

                // A group is appended only after all its fields parse, so a failing element is
                // never added half-built.
                labelLists.add(list);
            }

        } catch (Exception e) {
            LogUtil2.logErrorTag("llxie",
                    "NeoLabelParser Exception = " + e.getMessage());
        }
    }

}
