/*
 * Converts a JSON array of circle messages into CircleNotice objects. Each message's id, circleId,
 * nickName, content and createTime go into the notice's avatar, publisher id, nickname, content
 * and publish time fields.
 */
package cn.dradaria.neoshare.network.circle.parser;

import cn.dradaria.neoshare.circle.model.CircleNotice;
import cn.dradaria.neoshare.network.request.JsonBaseParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CircleMessageParser extends JsonBaseParser {

	private List<CircleNotice> messages;
	
	@Override
	public Object getParsedResult() {
		return getMessages();
	}
	
	@Override
	protected void parseData(String data) throws JSONException {
		// Rebuilt on each call, so an empty array yields an empty list; getMessages returns null
		// only before the first parse.
		messages = new ArrayList<CircleNotice>();
		JSONArray json = new JSONArray(data);
		int length = json.length();
		for (int i = 0; i < length; i++) {
			CircleNotice message = parseMessage(json.getJSONObject(i));
			messages.add(message);
		}
	}

	private CircleNotice parseMessage(JSONObject json) throws JSONException {
		CircleNotice notice = new CircleNotice();
		notice.setPublisherAvatar(json.optString("id"));
		notice.setPublisherId(json.optString("circleId"));
		notice.setPublisherNickName(json.optString("nickName"));
		notice.setContent(json.optString("content"));
		// createTime defaults to 0 when missing or non-numeric.
		notice.setPublishTime(json.optLong("createTime"));
		return notice;
	}
	
	public List<CircleNotice> getMessages() {
		return messages;
	}

}
