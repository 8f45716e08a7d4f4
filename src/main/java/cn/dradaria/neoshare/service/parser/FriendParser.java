/*
 * Fills one FriendItem from a JSON object by storing each key that is present through a setter.
 * Its "posts" array becomes Feed entries carrying the cover thumbnail, post id, type, video
 * details and panorama flag. Several keys go to setters whose names differ from the key, such as
 * "username" to setNickname and "userimage" to setLocation, so the mapping has to be read line by
 * line. A JSONException stops parsing but keeps the fields already set.
 */
package cn.dradaria.neoshare.service.parser;

import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.friend.FriendItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendParser extends JsonBaseParser {
	final String nullValue = "null";
	FriendItem friend;

	@Override
	public Object getParsedResult() {
		return getFriend();
	}

	public FriendItem getFriend() {
		return friend;
	}

	@Override
	public void parseData(String dataStr) {
		try {
			friend = new FriendItem();
			JSONObject jsonObject = new JSONObject(dataStr);
			if (jsonObject.has("isV")) {
				// Integer.parseInt throws NumberFormatException for a non-numeric "isV", and that
				// exception is not a JSONException, so it leaves parseData uncaught.
				friend.setGender(Integer.parseInt(jsonObject.getString("isV")));
			}
			if (jsonObject.has("username")) {
				friend.setNickname(jsonObject.getString("username"));
			}
			if (jsonObject.has("usersex")) {
				friend.setRemark(jsonObject.getString("usersex"));
			}
			if (jsonObject.has("nickname")) {
				String nickname = jsonObject.getString("nickname");
				// The literal text "null" is replaced by an empty string before it is passed to
				// setAvatarUrl.
				if (nullValue.equals(nickname)) {
					nickname = "";
				}
				friend.setAvatarUrl(nickname);
			}
			if (jsonObject.has("posts")) {
				JSONArray posts = jsonObject.getJSONArray("posts");
				List<Feed> feeds = new ArrayList<Feed>();
				for (int i = 0, size = posts.length(); i < size; i++) {
					// The cast throws ClassCastException when a post element is not an object, and
					// that exception is not caught here either.
					JSONObject post = (JSONObject) posts.get(i);
					Feed feed = new Feed();
					String coverThumbnailUrl = "";
					if (post.has("coverThumbnailUrl")) {
						coverThumbnailUrl = post
								.getString("coverThumbnailUrl");
						feed.getCover().setThumbUrl(coverThumbnailUrl);
					}
					String postId = "";
					if (post.has("postId")) {
						postId = post.getString("postId");
						feed.setPostId(postId);
					}
					if (post.has("type")) {
						feed.setType(post.getInt("type"));
					}
					if (post.has("videoTime")) {
						feed.setVideoTime(post.getInt("videoTime"));
					}
					if (post.has("videoUrl")) {
						feed.setVideoUrl(post.getString("videoUrl"));
					}
					feed.setPano(post.optInt("is_pano") == 1);
					feeds.add(feed);
				}
				friend.setFeeds(feeds);
			}
			if (jsonObject.has("userid")) {
				friend.setUserId(jsonObject.getString("userid"));
			}
			if (jsonObject.has("usertitle")) {
				friend.setSource(jsonObject.getString("usertitle"));
			}
			if (jsonObject.has("usersign")) {
				friend.setSignature(jsonObject.getString("usersign"));
			}
			if (jsonObject.has("userimage")) {
				friend.setLocation(jsonObject.getString("userimage"));
			}
			// Set before the check so that "0" remains the follow flag when "relation" is absent.
			friend.setFollowedFlag("0");
			if (jsonObject.has("relation")) {
				friend.setFollowedFlag(jsonObject.getString("relation"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
