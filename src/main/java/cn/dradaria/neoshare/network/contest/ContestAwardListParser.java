/*
 * Parses a JSON array of contest award entries into a list of ContestAward objects, one per
 * element, in array order. Each element's fields are copied by key onto the award and its cover,
 * with an optional nested user handed to UserParser as a string. A new list is built on every
 * parseData call and read back through getAwards or getParsedResult; before the first call it is
 * null.
 */
package cn.dradaria.neoshare.network.contest;

import cn.dradaria.neoshare.contest.model.ContestAward;
import cn.dradaria.neoshare.network.circle.parser.UserParser;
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
public class ContestAwardListParser extends JsonBaseParser {
	/**
	 * Log tag for the raw payload logged at the start of parseData.
	 */
	private static final String TAG = ContestAwardListParser.class.getSimpleName();
	List<ContestAward> awards;
	
	@Override
	public Object getParsedResult() {
		return getAwards();
	}

	public List<ContestAward> getAwards() {
		return awards;
	}
	
	
	@Override
	protected void parseData(String data) throws JSONException {
	    // Logs the full response text before parsing, so it appears even when parsing then fails.
	    NeoLog.info(TAG, "parseData:" + data);
		awards = new ArrayList<ContestAward>();
		// The top level must be an array; an object such as "{}" makes this throw JSONException,
		// leaving awards as the empty list just created.
		JSONArray array = new JSONArray(data);
		for (int i = 0; i < array.length(); i++) {
			JSONObject obj = array.getJSONObject(i);
			ContestAward award = new ContestAward();
			award.setId(obj.optString("id"));
			// The thumbnail URL is set twice: first from cover, then again from
			// cover_thumbnail_url below.
			award.getCover().setThumbUrl(obj.optString("cover"));
			award.setType(obj.optInt("type"));
			award.setVideoTime(obj.optInt("video_time"));
			award.setVideoUrl(obj.optString("video_url"));
			award.getCover().setDetailUrl(obj.optString("cover_detail_url"));
			award.getCover().setOriginUrl(obj.optString("cover_orginal_url"));
			award.getCover().setThumbUrl(obj.optString("cover_thumbnail_url"));
			award.setPhotoCount(obj.optInt("photo_count"));
			award.setFavorite(obj.optBoolean("is_favorite"));
			award.getCover().setDetailWidth(obj.optInt("cover_detail_width"));
			award.getCover().setDetailHeight(obj.optInt("cover_detail_height"));
			award.setRank(obj.optInt("group_id"));
			award.setWapUrl(obj.optString("group_name"));
			award.setObjectName(obj.optString("prize_level"));
			award.setRemark2(obj.optString("review_comment"));
			award.setAwardType(obj.optInt("level"));
			award.parseDate(obj.optString("wap_share_url"));
			// A user key holding JSON null passes has, then getJSONObject throws and the whole
			// parse stops.
			if(obj.has("user")){
				JSONObject campusJson = obj.getJSONObject("user");
				UserParser parser_user = new UserParser();
				parser_user.parseData(JSONObjectInstrumentation.toString(campusJson));
				award.setUser(parser_user.getUser());
			}
            // pic_deal has an explicit default of 0 for a missing key.
            award.getCover().setOssDeal(obj.optInt("pic_deal", 0));
            award.getCover().setMtUrl(obj.optString("cover_mt_url"));
            award.getCover().setLtUrl(obj.optString("cover_lt_url"));
            award.getCover().setXtUrl(obj.optString("cover_xt_url"));
            award.getCover().setFtUrl(obj.optString("cover_ft_url"));
			// An element that throws earlier never reaches this add, so awards keeps only the
			// elements before it.
			awards.add(award);
		}
	}

}
