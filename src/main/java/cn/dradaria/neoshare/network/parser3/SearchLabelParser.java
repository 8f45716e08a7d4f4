/*
 * Turns a search response holding a "tags" array into a list of NeoLabel objects, which getLabels
 * and getParsedResult return. parseData rebuilds the list on every call and copies a field only
 * when its key is present, so absent keys leave the NeoLabel defaults in place. JSON errors are
 * caught inside parseData rather than passed to the caller.
 */
package cn.dradaria.neoshare.network.parser3;

import cn.dradaria.neoshare.discovery.model.NeoLabel;
import cn.dradaria.neoshare.network.request.JsonBaseParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchLabelParser extends JsonBaseParser {
	List<NeoLabel>labels;
	public SearchLabelParser() {
		super();
	}

	@Override
	public Object getParsedResult() {
		return getLabels();
	}

	public List<NeoLabel> getLabels() {
		return labels;
	}

	@Override
	public void parseData(String json) throws JSONException {
		// The list is replaced before parsing, so labels from an earlier call never carry over. If
		// the "tags" key is missing, the caught exception leaves this list empty rather than null.
		labels=new ArrayList<NeoLabel>();
		try {
			JSONObject jsonObject=new JSONObject(json);
			JSONArray tagsArray=jsonObject.getJSONArray("tags");
			int count=tagsArray.length();
			for (int i = 0; i < count; i++) {
				NeoLabel label=new NeoLabel();
				
				JSONObject data=tagsArray.getJSONObject(i);
				if(data.has("id")){
					label.setId(data.getInt("id"));
				}
				
				if(data.has("name")){
					label.setName(data.getString("name"));
				}
				
				if(data.has("type")){
					label.setType(data.getString("type"));
				}
				
				if(data.has("userIsSubscribe")){
					label.setUserIsSubscribe(data.getBoolean("userIsSubscribe"));
				}
				
				if(data.has("isSubscribe")){
					label.setCanSubscribe(data.getBoolean("isSubscribe"));
				}
				
				if(data.has("cover")){
					label.setCover(data.getString("cover"));
				}
				
				if(data.has("totalPost")){
					label.setTotalPost(data.getInt("totalPost"));
				}
				
				if(data.has("totalSubscribe")){
					label.setTotalSubscribe(data.getInt("totalSubscribe"));
				}
				if(data.has("last_active_time")){		
				}
				
				// "starting_time" wins when both keys exist, and "setting_time" is only a
				// fallback; for example {"setting_time": 100} gives a start time of 100.
				if(data.has("starting_time")){
					label.setStartTime(data.getLong("starting_time"));
				}else if (data.has("setting_time")) {
					label.setStartTime(data.getLong("setting_time"));
				}
				
				labels.add(label);
			}
		} catch (JSONException e) {
			// A malformed element ends the loop, but the labels added before it stay in the list
			// and the exception is not rethrown.
			e.printStackTrace();
		}
	}

}
