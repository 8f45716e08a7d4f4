/*
 * Parses a JSON array of contests into a list of Contest objects by passing each element to the
 * static parseContest, which reads its basic fields. parseData replaces the contests list on each
 * call, and getContests or getParsedResult returns it afterwards.
 */
package cn.dradaria.neoshare.network.contest;

import cn.dradaria.neoshare.discovery.model.Contest;
import cn.dradaria.neoshare.service.parser.JsonBaseParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContestListParser extends JsonBaseParser {
	List<Contest> contests;
	
	@Override
	public Object getParsedResult() {
		return getContests();
	}
	
	@Override
	public void parseData(String data) throws JSONException {
		// Runs the base class's parseData on the same text before the list is built.
		super.parseData(data);
		contests = new ArrayList<Contest>();
		// Elements are added in array order; one that is not an object throws and stops the loop,
		// leaving the list with the contests before it.
		JSONArray array = new JSONArray(data);
		for (int i = 0; i < array.length(); i++) {
			JSONObject obj = array.getJSONObject(i);
			Contest detail = parseContest(obj);
			contests.add(detail);
		}
	}
	
	/**
	 * Being static, it maps a single contest object without a parser instance; missing keys take
	 * org.json defaults, except id, which becomes -1.
	 */
	public static Contest parseContest(JSONObject obj) {
		Contest contest = new Contest();
		contest.setId(obj.optInt("id", -1));
		contest.setName(obj.optString("name"));
		contest.setDescription(obj.optString("description"));
		contest.setState(obj.optInt("state"));
		contest.setType(obj.optInt("type"));
		contest.setCover(obj.optString("cover"));
		contest.setDetailLink(obj.optString("referral_link"));
		contest.setAwardDesc(obj.optString("award_description"));
		contest.setAwardShortDesc(obj.optString("rewards_short_desc"));
		contest.setAwardState(obj.optInt("award_state"));
		contest.setBeginTime(obj.optLong("begin_time"));
		contest.setEndTime(obj.optLong("end_time"));
		contest.setWapLink(obj.optString("home_link"));
		contest.setSelectedPostCount(obj.optInt("selected_works_count"));
		contest.setTotalPostCount(obj.optInt("total_post"));
		// Only an integer value of exactly 1 counts as true for these flags.
		contest.setHasGroup(obj.optInt("is_has_group") == 1);
		contest.setCanVote(obj.optInt("is_vote") == 1);
		contest.setLastDay(obj.optInt("last_day"));
		contest.setPhotoLimitedCount(obj.optInt("photo_max_limit"));
		return contest;
	}

	public List<Contest> getContests() {
		return contests;
	}
}
