/*
 * Reads a photo wall response into a PostList: each object in photos becomes a SimplePost, and
 * total becomes the count. Several fields are read from one of two keys, and the first key wins
 * whenever it is present. Any JSONException is logged and swallowed, so a failed parse leaves the
 * result as it stood when the failure happened.
 */
package cn.dradaria.neoshare.network.profile;

import cn.dradaria.neoshare.discovery.model.OfficialContest;
import cn.dradaria.neoshare.discovery.model.SimplePost;
import cn.dradaria.neoshare.network.request.JsonBaseParser;
import cn.dradaria.neoshare.profile.model.PostList;
import cn.dradaria.neoshare.utils.NeoLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解析照片列表及总数
 */
public class HorizontalWallFeedParser extends JsonBaseParser {
	private static final String TAG = HorizontalWallFeedParser.class.getSimpleName();
	private PostList postList;

	@Override
	public Object getParsedResult() {
		return getPostList();
	}

	public PostList getPostList() {
		return postList;
	}

	@Override
	protected void parseData(String data) throws JSONException {
		try {
			NeoLog.debug("HorizontalWallFeedParser", data);
			JSONObject obj = new JSONObject(data);
			// Created only after the body parses, so an unreadable body leaves postList at its
			// previous value, which is null before the first call.
			postList = new PostList();

			if (obj.has("photos")) {
				List<SimplePost> list = new ArrayList<SimplePost>();
				JSONObject jsonObject;
				// getJSONArray and the getInt and getString calls below throw on wrong types. The
				// catch then skips both setPosts and setCount, so every post parsed so far is
				// dropped.
				JSONArray dataArray = obj.getJSONArray("photos");
				final int length = dataArray.length();
				for (int i = 0; i < length; i++) {
					SimplePost post = new SimplePost();
					jsonObject = dataArray.getJSONObject(i);
					if (jsonObject.has("photoid")) {
						post.setPostId(jsonObject.getInt("photoid"));
					}
					if (jsonObject.has("type")) {
						post.setType(jsonObject.getInt("type"));
					}
					// Only 1 counts as panoramic: a missing is_pano reads as 0, and a value of 2
					// also gives false.
					post.setPanoramic(jsonObject.optInt("is_pano") == 1);
					if (jsonObject.has("videoTime")) {
						post.setSourceWidth(jsonObject.getInt("videoTime"));
					} else if (jsonObject.has("video_time")) {
						post.setSourceWidth(jsonObject.getInt("video_time"));
					}
					if (jsonObject.has("videoUrl")) {
						post.setThumbnailUrl(jsonObject.getString("videoUrl"));
					}
					// has checks for the key, not its value, so
					// {"width":0,"cover_original_width":800} sets a width of 0.
					if (jsonObject.has("width")) {
						post.setImageWidth(jsonObject.getInt("width"));
					} else if (jsonObject.has("cover_original_width")) {
						post.setImageWidth(jsonObject.getInt("cover_original_width"));
					}
					if (jsonObject.has("height")) {
						post.setImageHeight(jsonObject.getInt("height"));
					} else if (jsonObject.has("cover_original_height")) {
						post.setImageHeight(jsonObject.getInt("cover_original_height"));
					}
					if (jsonObject.has("firstthumburl")) {
						post.setMediumUrl(jsonObject.getString("firstthumburl"));
					}
					if (jsonObject.has("firstoriginurl")) {
						post.setVideoUrl(jsonObject.optString("firstoriginurl"));
					}
					if (jsonObject.has("detailurl")) {
						post.setOriginalUrl(jsonObject.getString("detailurl"));
					} else if (jsonObject.has("firstdetailurl")) {
						post.setOriginalUrl(jsonObject.getString("firstdetailurl"));
					}
					// A tag is parsed into an OfficialContest only when isAwarded is true; a
					// missing isAwarded counts as false.
					if (jsonObject.optBoolean("isAwarded", false) && jsonObject.has("tag")) {
						String officialContestInfo = jsonObject.getString("tag").toString();
						OfficialContest officialContest = new OfficialContest();
						officialContest.parse(officialContestInfo);
						post.setOfficialContest(officialContest);
					}
					post.setLargeSizeUrl(jsonObject.optString("coverFtUrl"));
					post.setSmallSizeUrl(jsonObject.optString("coverMtUrl"));
					post.setThumbUrl(jsonObject.optString("coverLtUrl"));
					post.setMediumSizeUrl(jsonObject.optString("coverXtUrl"));
					post.setOssStatus(jsonObject.optInt("pic_deal", 0));
					list.add(post);
				}
				postList.setPosts(list);
			}
			// Written even when photos is absent, and defaults to 0 when total is missing.
			postList.setCount(obj.optInt("total", 0));
		} catch (JSONException e) {
			NeoLog.error(TAG, e.toString());
			e.printStackTrace();
		}

	}
}
