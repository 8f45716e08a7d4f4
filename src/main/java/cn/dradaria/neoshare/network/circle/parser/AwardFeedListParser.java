/*
 * Turns a JSON array of award entries into CircleTopicAwardFeed objects. From each entry it reads
 * the award name, comment and sort order, and from the nested subjectPostVoV2 post, when present,
 * the cover images, video data and flags. The post's user object is turned back into JSON text and
 * parsed by UserParser. Failures inside parsing are caught and logged, so the list keeps the
 * entries completed before the failure.
 */
package cn.dradaria.neoshare.network.circle.parser;

import cn.dradaria.neoshare.circle.model.CircleTopicAwardFeed;
import cn.dradaria.neoshare.network.request.JsonBaseParser;
import cn.dradaria.neoshare.utils.NeoLog;

import com.welvilio.agent.android.instrumentation.Instrumented;
import com.welvilio.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Instrumented
public class AwardFeedListParser extends JsonBaseParser {
	
	private static final String LOG_TAG = AwardFeedListParser.class
			.getSimpleName();
	private List<CircleTopicAwardFeed> feeds;

	@Override
	public Object getParsedResult() {
		return getFeeds();
	}

	public List<CircleTopicAwardFeed> getFeeds() {
		return feeds;
	}

	@Override
	protected void parseData(String data) throws JSONException {
		NeoLog.info(LOG_TAG, "parseData:" + data);
		// A fresh list on each call, so results never mix between calls; getFeeds returns null
		// before the first call.
		feeds = new ArrayList<CircleTopicAwardFeed>();
		try {
			JSONArray json = new JSONArray(data);
			int length = json.length();

			for (int i = 0; i < length; i++) {
				JSONObject jsonObject = json.getJSONObject(i);
				CircleTopicAwardFeed awardFeed=new CircleTopicAwardFeed();
				awardFeed.parseDate(jsonObject.optString("award_name"));
				awardFeed.setAwardDescription(jsonObject.optString("award_comments"));
				awardFeed.setType2(jsonObject.optInt("sort"));
				if(jsonObject.has("subjectPostVoV2")){
					JSONObject post=jsonObject.getJSONObject("subjectPostVoV2");
					parseAwardPost(awardFeed, post);
				}
				feeds.add(awardFeed);
			}

		} catch (Exception e) {
			e.printStackTrace();
			NeoLog.error("FeedListParser",
					"FeedListParser Exception = " + e.getMessage());
		}
	}


	private void parseAwardPost(CircleTopicAwardFeed awardFeed, JSONObject post)
			throws JSONException {
		awardFeed.setId(post.optString("id"));
		// Overwritten further down by cover_thumbnail_url, so that key's value is the one the
		// cover keeps, even when it is empty.
		awardFeed.getCover().setThumbUrl(post.optString("cover"));
		awardFeed.setPano(post.optInt("is_pano") == 1);
		awardFeed.setType(post.optInt("type"));
		awardFeed.setVideoTime(post.optInt("video_time"));
		awardFeed.setVideoUrl(post.optString("video_url"));

		awardFeed.getCover().setDetailUrl(post.optString("cover_detail_url"));
		awardFeed.getCover().setOriginUrl(post.optString("cover_orginal_url"));
		awardFeed.getCover().setThumbUrl(
				post.optString("cover_thumbnail_url"));
		awardFeed.setPhotoCount(post.optInt("photo_count"));
		awardFeed.setFavorite(post.optBoolean("is_favorite"));
		awardFeed.getCover().setDetailWidth(post.optInt("cover_detail_width"));
		awardFeed.getCover()
				.setDetailHeight(post.optInt("cover_detail_height"));
		awardFeed.setTop(post.optBoolean("is_collect"));
		awardFeed.setAwardImage(post.optString("wap_share_url"));
		// pic_deal defaults to 0 when absent.
		awardFeed.getCover().setOssDeal(post.optInt("pic_deal", 0));
		awardFeed.getCover().setXtUrl(post.optString("cover_xt_url"));
		awardFeed.getCover().setMtUrl(post.optString("cover_mt_url"));
		awardFeed.getCover().setFtUrl(post.optString("cover_ft_url"));
		awardFeed.getCover().setLtUrl(post.optString("cover_lt_url"));
		if (post.has("user")) {
			JSONObject user = post.getJSONObject("user");
			UserParser userParser = new UserParser();
			// The nested user is serialised back to JSON text because UserParser parses from a
			// string.
			userParser.parseData(!(user instanceof JSONObject)?user.toString():JSONObjectInstrumentation.toString(user));
			awardFeed.setUser(userParser.getUser());
		}
	}
}
