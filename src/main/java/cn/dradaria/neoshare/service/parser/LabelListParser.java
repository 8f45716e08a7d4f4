/*
 * Parses a JSON array of label texts into ILabel objects. Each one is built by a LabelHolder
 * created with the parser's type, which is null when the no-argument constructor is used.
 */
package cn.dradaria.neoshare.service.parser;

import cn.dradaria.neoshare.discovery.model.ILabel;
import cn.dradaria.neoshare.discovery.model.LabelHolder;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class LabelListParser extends JsonBaseParser {

    ArrayList<ILabel> labels;
    String type;

    @Override
    public Object getParsedResult() {
        return getLabels();
    }

    public LabelListParser() {
    }

    public LabelListParser(String type) {
        this.type = type;
    }

    public ArrayList<ILabel> getLabels() {
        return labels;
    }

    @Override
    public void parseData(String data) throws JSONException {
        // The list exists before parsing starts. Malformed JSON is caught and printed, leaving an
        // empty or partial list instead of null. getLabels returns null only if parseData never
        // ran.
        labels = new ArrayList<ILabel>();
        try {
            JSONArray jsonArray = new JSONArray(data);
            int length = jsonArray.length();
            for (int i = 0; i < length; i++) {
                LabelHolder holder = new LabelHolder(type);
                holder.parseLabel(jsonArray.getString(i));
                labels.add(holder.getLabel());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
