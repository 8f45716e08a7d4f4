/*
 * Turns a JSON array of post objects into SimplePost instances and collects them in the public
 * posts list, which getParsedResult and getPosts both return. For each element, parseData copies
 * every key that is present into a setter on a new SimplePost, attaches a SimpleUser when there is
 * a "user" object, and then appends the post. The list is never cleared, so repeated parseData
 * calls on one instance keep adding posts.
 */
package cn.dradaria.neoshare.discovery.model;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.service.parser.JsonBaseParser;

import com.welvilio.agent.android.instrumentation.Instrumented;
import com.welvilio.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Instrumented
public class LabelPostsParser extends JsonBaseParser {
	/**
	 * Callers of both getters receive this same list object, not a copy.
	 */
	public ArrayList<SimplePost> posts = new ArrayList<SimplePost>();

	@Override
	public Object getParsedResult() {
		return getPosts();
	}

	@Override
	public void parseData(String jsonText) {
		try {
			// Text that is not a JSON array throws here, and the catch below logs it and leaves
			// posts unchanged.
			JSONArray array = new JSONArray(jsonText);
			int length = array.length();
			for (int i = 0; i < length; i++) {
				SimplePost post = new SimplePost();
				// The try wraps the whole loop, so an element that fails to parse keeps the
				// earlier posts in the list but drops all later elements.
				JSONObject json = array.getJSONObject(i);
				if (json.has("user")) {
	                SimpleUser user = new SimpleUser();
	                final JSONObject userJson = json.getJSONObject("user");
	                // getJSONObject throws rather than returning null, so the instrumented
	                // toString branch is the one taken; the object goes back to text because
	                // SimpleUser.parseJson takes a string.
	                final String userJsonText = !(userJson instanceof JSONObject) ? userJson.toString() : JSONObjectInstrumentation.toString(userJson);
	                user.parseJson(userJsonText);
	                post.setExtra(user);
	            }
				if (json.has("id")) {
					// A missing key leaves the field at its default, but a present key of the
					// wrong type throws and ends the loop.
					post.setPostId(json.getInt("id"));
				}
				if (json.has("cover")) {
					post.setText(json.getString("cover"));
				}
				if(json.has("type")){
					post.setType(json.getInt("type"));
				}
				
				if(json.has("video_time")){
					post.setSourceWidth(json.getInt("video_time"));
				}
				if(json.has("video_url")){
					post.setThumbnailUrl(json.getString("video_url"));
				}
				if(json.has("nubia_tid")){
					post.setThumbnailType(json.getInt("nubia_tid"));
				}
				if(json.has("sort_key")){
					post.setLargestUrl(json.getString("sort_key"));
				}
				if (json.has("cover_detail_url")) {
					post.setOriginalUrl(json.getString("cover_detail_url"));
				}
				if (json.has("cover_orginal_url")) {
					post.setVideoUrl(json.getString("cover_orginal_url"));
				}
				if (json.has("cover_thumbnail_url")) {
					post.setMediumUrl(json.getString("cover_thumbnail_url"));
				}
				if (json.has("cover_original_width")) {
					post.setImageWidth(json.getInt("cover_original_width"));
				}
				if (json.has("cover_original_height")) {
					post.setImageHeight(json.getInt("cover_original_height"));
				}
				if (json.has("photo_count")) {
					post.setReplyCount(json.getInt("photo_count"));
				}
				if (json.has("is_favorite")) {
					post.setPrivate(json.getBoolean("is_favorite"));
				}
				if (json.has("selected_time")) {
					post.setTimestamp(json.getLong("selected_time"));
				}
				// From here opt* is used, so a missing "is_pano" gives false, a missing "pic_deal"
				// gives 0, and a missing string key gives an empty string.
				post.setPanoramic(json.optInt("is_pano")==1);
				post.setOssStatus(json.optInt("pic_deal",0));
				post.setLargeSizeUrl(json.optString("cover_ft_url"));
				post.setThumbUrl(json.optString("cover_lt_url"));
				post.setSmallSizeUrl(json.optString("cover_mt_url"));
				post.setMediumSizeUrl(json.optString("cover_xt_url"));
				posts.add(post);
			}
		} catch (JSONException e) {
			LogUtil2.logErrorTag("ct", "ct-->NewLabelPostsParser exception :" + e.toString());
			e.printStackTrace();
		}
	}

	public ArrayList<SimplePost> getPosts() {
		return posts;
	}
}
