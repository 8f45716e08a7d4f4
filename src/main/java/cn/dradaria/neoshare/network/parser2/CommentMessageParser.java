/*
 * Turns a JSON comment-message response into a MessageListData of MessageItem. onRawResponse reads
 * the top-level code, has_next_page and data fields, then hands the data string to parseData.
 * parseData builds one MessageItem per array element through parseMessage. Nested feed, photos,
 * album, user and atinfos objects become model objects only when present.
 */
package cn.dradaria.neoshare.network.parser2;

import cn.dradaria.neoshare.album.model.Album;
import cn.dradaria.neoshare.feed.model.AtUser;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.message.data.MessageListData;
import cn.dradaria.neoshare.message.model.MessageItem;
import cn.dradaria.neoshare.network.request.JsonBaseParser;
import cn.dradaria.neoshare.utils.EmojiUtils;
import cn.dradaria.neoshare.utils.NeoLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentMessageParser extends JsonBaseParser {
	private MessageListData<MessageItem> messages;

	@Override
	public Object getParsedResult() {
		return getMessages();
	}

	@Override
	public void onRawResponse(String response) {
		NeoLog.info("CommentMessageListParser", "CommentMessageListParser :" + response);
		try {
			JSONObject json = new JSONObject(response);
			// Without a code key, messages stays null and parseData is never reached, so
			// getParsedResult returns null.
			if (json.has("code")) {
				messages = new MessageListData<MessageItem>();
				String errorCode = json.getString("code");
				// Code 0 becomes result code 1 with cursor "1". Any other code is kept as the
				// error code together with the server message, and the cursor is set to the
				// literal text "code".
				if ("0".equals(errorCode)) {
					setResultCode(1);
					messages.setCursor("1");
				} else {
					setErrorCode(errorCode);
					setMessage(json.optString("message"));
					messages.setCursor("code");
				}
				// has_next_page of 0 means true. A missing key defaults to -1, so like any
				// non-zero value it gives false.
				messages.setHasNextPage(json.optInt("has_next_page", -1) == 0 ? true : false);
				if (json.has("data")) {
					// data is the field inherited from JsonBaseParser, so the raw data string
					// stays on the parser after parsing.
					data = json.getString("data");
					parseData(data);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void parseData(String body) throws JSONException {
		// The body must be a JSON array. Otherwise JSONException reaches onRawResponse's catch,
		// and the list keeps its cursor but gets no items.
		JSONArray array = new JSONArray(body);
		List<MessageItem> list = new ArrayList<MessageItem>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject jsonObject = array.getJSONObject(i);
			MessageItem item = parseMessage(jsonObject);
			list.add(item);
		}
		messages.setItems(list);
	}

	public MessageListData getMessages() {
		return messages;
	}

	private MessageItem parseMessage(JSONObject json) throws JSONException {
		MessageItem item = new MessageItem();

		item.setId(json.optString("msgId"));
		item.setType(json.optString("type"));
		item.setContent(EmojiUtils.decodeEmoji(json.optString("content")));
		item.setDatetime(json.optString("createTime"));
		if (json.has("feed")) {
			JSONObject feedJson = json.getJSONObject("feed");
			Feed feed = new Feed();
			feed.setPostId(feedJson.optString("postId"));
			// The feed's single thumbnailUrl fills both the thumb and the origin cover URL. The
			// photo entries below set only the origin URL.
			feed.getCover().setThumbUrl(feedJson.optString("thumbnailUrl"));
			feed.getCover().setOriginUrl(feedJson.optString("thumbnailUrl"));
			feed.setMediaType(feedJson.optInt("type"));
			// isPano is true only for the integer 1; a missing key reads as 0, which gives false.
			feed.setPano(1 == feedJson.optInt("isPano"));
			item.setFeed(feed);
		}
		if (json.has("photos")) {
			JSONArray photos = json.getJSONArray("photos");
			// An empty photos array leaves feeds unset instead of setting an empty list.
			if (photos != null && photos.length() > 0) {
				ArrayList<Feed> photoList = new ArrayList<Feed>();
				for (int j = 0; j < photos.length(); j++) {
					JSONObject photoJson = photos.getJSONObject(j);
					Feed photoFeed = new Feed();
					photoFeed.setPostId(photoJson.optString("postId"));
					photoFeed.getCover().setOriginUrl(photoJson.optString("thumbnailUrl"));
					photoFeed.setMediaType(photoJson.optInt("type"));
					photoFeed.setPano(1 == photoJson.optInt("isPano"));
					photoList.add(photoFeed);
				}
				item.setFeeds(photoList);
			}

		}
		if (json.has("album")) {
			JSONObject albumJson = json.getJSONObject("album");
			Album album = new Album();
			album.setAlbumId(albumJson.optInt("id"));
			album.setCoverUrl(albumJson.optString("cover"));
			album.setAlbumName(albumJson.optString("name"));
			item.setAlbum(album);
		}
		if (json.has("user")) {
			JSONObject userJson = json.getJSONObject("user");
			User user = new User();
			user.setLevel(userJson.optInt("isV"));
			user.setNickname(userJson.optString("nickname"));
			user.setUserId(userJson.optString("userId"));
			user.setAvatarUrl(userJson.optString("userImage"));
			item.setUser(user);
		}
        if (json.has("atinfos")) {
            JSONArray atinfos = json.getJSONArray("atinfos");
            ArrayList<AtUser> atUsers = new ArrayList<AtUser>();
            for (int i = 0; i < atinfos.length(); i++) {
                JSONObject object = atinfos.getJSONObject(i);
                AtUser atUser = new AtUser(object.optString("userId"), object.optString("nickName"));
                atUsers.add(atUser);
            }
            item.setAtUsers(atUsers);
        }
		return item;
	}

}
