package cn.dradaria.neoshare.service.parser;

import cn.dradaria.neoshare.discovery.model.PhotoItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds PhotoItem entries from a JSON array through PhotoItem.buildItem, after first passing the
 * data to the base parser.
 */
public class DiscoveryListParser extends JsonBaseParser {
	/**
	 * Created once and never cleared, so each parseData call appends to the items left by earlier
	 * calls.
	 */
	public List<PhotoItem> items = new ArrayList<PhotoItem>();

	@Override
	public Object getParsedResult() {
		return getItems();
	}

	@Override
	public void parseData(String data) throws JSONException {
		super.parseData(data);
		try {
			JSONArray jsonArray = new JSONArray(data);
			int len = jsonArray.length();
			for (int i = 0; i < len; i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				items.add(PhotoItem.buildItem(jsonObject));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	public List<PhotoItem> getItems() {
		return items;
	}
}
