/*
 * Turns a raw JSON message-list response into a MessageListData of MessageHolder items.
 * onRawResponse reads the envelope (code, message, has_next_page) and records the status through
 * the JsonBaseParser setters. It then hands the "data" string to parseData, which builds one
 * MessageHolder per array element through parseMessage. The result is created only when the
 * response has a "code" key, so getResult and getParsedResult return null for an unparseable body
 * or one without that key.
 */
package cn.dradaria.neoshare.network.parser2;

import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.message.data.MessageListData;
import cn.dradaria.neoshare.message.model.MessageHolder;
import cn.dradaria.neoshare.network.request.JsonBaseParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageListParser extends JsonBaseParser{
	/**
	 * Created in onRawResponse before parseData writes items into it, so parseData relies on
	 * onRawResponse having run first.
	 */
	private MessageListData<MessageHolder> result;

	@Override
	public Object getParsedResult() {
		return getResult();
	}

	public MessageListData<MessageHolder> getResult() {
		return result;
	}

	@Override
	public void onRawResponse(String response) {
		try {
			JSONObject responseObject = new JSONObject(response);
			if (responseObject.has("code")) {
				result = new MessageListData<MessageHolder>();
				String code = responseObject.getString("code");
				// A code of "0" counts as success, giving result code 1 and cursor "1"; any other
				// code string is kept as the error code with the server message, and the cursor
				// becomes the literal text "code".
				if ("0".equals(code)) {
					setResultCode(1);
					result.setCursor("1");
				} else {
					setErrorCode(code);
					setMessage(responseObject.optString("message"));
					result.setCursor("code");
				}

				// A has_next_page of 0 gives true; 1, any other number, or a missing key (default
				// -1) gives false.
				result.setHasNextPage(
						responseObject.optInt("has_next_page", -1) == 0 ? true
								: false);

				if (responseObject.has("data")) {
					// The data string is stored in the inherited field before it is parsed.
					data = responseObject.getString("data");
					parseData(data);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void parseData(String data) throws JSONException {
		JSONArray jsonArray = new JSONArray(data);
		List<MessageHolder> items = new ArrayList<MessageHolder>();
		int count = jsonArray.length();
		for (int i = 0; i < count; ++i) {
			JSONObject item = jsonArray.getJSONObject(i);
			items.add(parseMessage(item));
		}
		// The items replace any earlier list; an empty JSON array gives an empty list.
		result.setItems(items);
	}

	private MessageHolder parseMessage(JSONObject jsonObject)
			throws JSONException {
		MessageHolder message = new MessageHolder();
		// The content is taken from the "msgId" key; a missing key gives an empty string through
		// optString.
		message.setContent(jsonObject.optString("msgId"));
		if (jsonObject.has("user")) {
			JSONObject jsonUser = jsonObject.getJSONObject("user");
			User user = new User();
			user.setLevel(jsonUser.optInt("isV"));
			user.setNickname(jsonUser.optString("nickname"));
			user.setUserId(jsonUser.optString("userId"));
			user.setAvatarUrl(jsonUser.optString("userImage"));
			// createTime and relation are read from the message object, not from the nested user
			// object; a missing createTime yields "0".
			user.setAttentionTime("" + jsonObject.optLong("createTime"));
			user.setRelation(jsonObject.optString("relation"));
			message.setUser(user);
		}

		return message;
	}
}
