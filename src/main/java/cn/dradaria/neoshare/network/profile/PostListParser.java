/*
 * Turns a JSON array of post summaries into a list of SimplePost objects, returned by getPosts and
 * getParsedResult. Keys checked with has are copied only when present. The cover size URLs, the
 * pano flag and pic_deal are always set, falling back to empty or zero. An embedded user object is
 * parsed into a SimpleUser and attached as the post's extra.
 */
package cn.dradaria.neoshare.network.profile;

import cn.dradaria.neoshare.discovery.model.SimplePost;
import cn.dradaria.neoshare.discovery.model.SimpleUser;
import cn.dradaria.neoshare.network.request.JsonBaseParser;
import cn.dradaria.neoshare.utils.NeoLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostListParser extends JsonBaseParser {
	private static final String TAG = PostListParser.class.getSimpleName();
	/**
	 * Public, and replaced only after the body parses as an array, so a failed first parse leaves
	 * it null.
	 */
	public List<SimplePost> posts;

	@Override
	public Object getParsedResult() {		
		return getPosts();
	}

	public List<SimplePost> getPosts() {
		return posts;
	}

	@Override
	protected void parseData(String data) throws JSONException {
		NeoLog.debug(TAG, "parseData:" + data);
		try {
			// Expects a top-level array. An object body throws here and is caught below, which
			// leaves posts untouched.
			JSONArray array = new JSONArray(data);
			final int length = array.length();

			posts = new ArrayList<SimplePost>();

			for (int i = 0; i < length; i++) {
				SimplePost post = new SimplePost();
				// A non-object element, or a value of the wrong type in any get call below, ends
				// the loop. posts then keeps only the entries added before that point.
				JSONObject jsonObject = array.getJSONObject(i);

				if (jsonObject.has("user")) {
					SimpleUser user = new SimpleUser();
					JSONObject userObj = jsonObject.getJSONObject("user");
					// The user object is passed on as JSON text, not as the parsed object.
					user.parseJson(userObj.toString());
					post.setExtra(user);
				}
				if (jsonObject.has("id")) {
					post.setPostId(jsonObject.getInt("id"));
				}
				if (jsonObject.has("cover")) {
					post.setText(jsonObject.getString("cover"));
				}
				if (jsonObject.has("type")) {
					post.setType(jsonObject.getInt("type"));
				}
				if (jsonObject.has("video_time")) {
					post.setSourceWidth(jsonObject.getInt("video_time"));
				}
				if (jsonObject.has("video_url")) {
					post.setThumbnailUrl(jsonObject.getString("video_url"));
				}
				if (jsonObject.has("nubia_tid")) {
					post.setThumbnailType(jsonObject.getInt("nubia_tid"));
				}
				if (jsonObject.has("cover_detail_url")) {
					post.setOriginalUrl(jsonObject.getString("cover_detail_url"));
				}
				if (jsonObject.has("cover_orginal_url")) {
					post.setVideoUrl(jsonObject.getString("cover_orginal_url"));
				}
				if (jsonObject.has("cover_thumbnail_url")) {
					post.setMediumUrl(jsonObject.getString("cover_thumbnail_url"));
				}
				if (jsonObject.has("cover_original_width")) {
					post.setImageWidth(jsonObject.getInt("cover_original_width"));
				}
				if (jsonObject.has("cover_original_height")) {
					post.setImageHeight(jsonObject.getInt("cover_original_height"));
				}
				if (jsonObject.has("photo_count")) {
					post.setReplyCount(jsonObject.getInt("photo_count"));
				}
				if (jsonObject.has("is_favorite")) {
					post.setPrivate(jsonObject.getBoolean("is_favorite"));
				}
				if (jsonObject.has("selected_time")) {
					post.setTimestamp(jsonObject.getLong("selected_time"));
				}
				// Only an is_pano of 1 marks the post as panoramic. Missing keys fall back to 0
				// here and to the empty string in the optString calls below.
				post.setPanoramic(jsonObject.optInt("is_pano") == 1);
				post.setOssStatus(jsonObject.optInt("pic_deal", 0));
				post.setLargeSizeUrl(jsonObject.optString("cover_ft_url"));
				post.setThumbUrl(jsonObject.optString("cover_lt_url"));
				post.setSmallSizeUrl(jsonObject.optString("cover_mt_url"));
				post.setMediumSizeUrl(jsonObject.optString("cover_xt_url"));
				posts.add(post);
			}

		} catch (JSONException e) {
			NeoLog.error(TAG, e.toString());
			e.printStackTrace();
		}
	}
}
