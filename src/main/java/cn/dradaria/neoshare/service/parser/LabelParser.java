/*
 * Turns a JSON array into ILabel objects: each element with a type gets a LabelHolder for that
 * type, which parses the element's text and supplies the label; elements without type are skipped.
 */
package cn.dradaria.neoshare.service.parser;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.discovery.model.ILabel;
import cn.dradaria.neoshare.discovery.model.LabelHolder;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LabelParser extends JsonBaseParser {

	public ArrayList<ILabel> labels;

	@Override
	public Object getParsedResult() {
		return getLabels();
	}

	public ArrayList<ILabel> getLabels() {
		return labels;
	}

	@Override
	public void parseData(String data) throws JSONException {
		labels = new ArrayList<ILabel>();
		try {
			JSONArray labelArray = new JSONArray(data);
			int len = labelArray.length();
			LogUtil2.logErrorTag("tag", "--------->len:" + len);
			for (int i = 0; i < len; i++) {
				JSONObject json = labelArray.getJSONObject(i);
				String type = null;
				if (json.has("type")) {
					type = json.getString("type");
					LabelHolder holder = new LabelHolder(type);
					LogUtil2.logInfoTag("jdoe ", "LabelStrategy type is :"
							+ json.getString("type"));
					// getString hands over the element's JSON text.
					holder.parseLabel(labelArray.getString(i));
					labels.add(holder.getLabel());
				}
			}
		} catch (Exception e) {
			// Any failure ends the loop; labels keeps the entries already added and the error is
			// only logged.
			LogUtil2.logErrorTag("tag",
					"NeoLabelParser Exception = " + e.getMessage());
		}

	}

}
