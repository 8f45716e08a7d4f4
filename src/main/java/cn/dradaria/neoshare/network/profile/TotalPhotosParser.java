/*
 * Builds a FeedList from a response holding total and a photos array. The photo entries are handed
 * to a FeedListParser set up with the NEWS remark name.
 */
package cn.dradaria.neoshare.network.profile;

import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.network.request.JsonBaseParser;
import cn.dradaria.neoshare.profile.model.FeedList;
import cn.dradaria.neoshare.service.parser.FeedListParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TotalPhotosParser extends JsonBaseParser {

	private FeedList feedList;

	@Override
	public Object getParsedResult() {		
		return getFeedList();
	}
	
	@Override
	protected void parseData(String data) throws JSONException {
		super.parseData(data);
		JSONObject jsonObject = new JSONObject(data);
		feedList = new FeedList();

		feedList.total = jsonObject.optInt("total");

		JSONArray photoArray = jsonObject.optJSONArray("photos");

		// feeds is assigned only for a non-empty photos array and otherwise stays as FeedList
		// creates it. optString passes the array on as JSON text.
		if (photoArray != null && photoArray.length() != 0) {
			FeedListParser feedListParser = new FeedListParser(Feed.Remark.NEWS.name());
			feedListParser.parseData(jsonObject.optString("photos"));
			feedList.feeds = feedListParser.getFeeds();
		}
	}

	public FeedList getFeedList() {
		return feedList;
	}

}
