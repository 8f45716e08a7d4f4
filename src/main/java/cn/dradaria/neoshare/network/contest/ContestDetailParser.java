/*
 * Parses one contest's detail JSON into a Contest, reading the same basic fields as
 * ContestListParser.parseContest plus qualification info, inner groups, prize previews and vote
 * details. parseData fills the flat fields directly, then hands three optional nested sections to
 * parseInnerGroups, parsePrizes and parseVoteInfo. Each of those returns null when its section is
 * missing or not of the expected JSON type. The built Contest is kept in mContest and read through
 * getContest or getParsedResult after parseData.
 */
package cn.dradaria.neoshare.network.contest;

import cn.dradaria.neoshare.contest.model.ContestVoteInfo;
import cn.dradaria.neoshare.contest.model.InnerGroup;
import cn.dradaria.neoshare.discovery.model.Contest;
import cn.dradaria.neoshare.discovery.model.PreviewedAward;
import cn.dradaria.neoshare.service.parser.JsonBaseParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContestDetailParser extends JsonBaseParser {
	/**
	 * Assigned a fresh Contest before the text is parsed, so a JSON syntax error leaves an empty
	 * Contest here rather than the previous one.
	 */
	private Contest mContest;

	@Override
	public Object getParsedResult() {
		return getContest();
	}

	@Override
	public void parseData(String data) throws JSONException {
		// Runs the base class's parseData on the same text before this class builds anything.
		super.parseData(data);
		mContest = new Contest();
		JSONObject jsonObject = new JSONObject(data);
		// A missing id reads as -1 rather than optInt's usual 0.
		mContest.setId(jsonObject.optInt("id", -1));
		mContest.setName(jsonObject.optString("name"));
		mContest.setDescription(jsonObject.optString("description"));
		mContest.setState(jsonObject.optInt("state"));
		mContest.setType(jsonObject.optInt("type"));
		mContest.setCover(jsonObject.optString("cover"));
		mContest.setDetailLink(jsonObject.optString("referral_link"));
		mContest.setAwardDesc(jsonObject.optString("award_description"));
		mContest.setAwardShortDesc(jsonObject.optString("rewards_short_desc"));
		mContest.setAwardState(jsonObject.optInt("award_state"));
		mContest.setBeginTime(jsonObject.optLong("begin_time"));
		mContest.setEndTime(jsonObject.optLong("end_time"));
		mContest.setWapLink(jsonObject.optString("home_link"));
		mContest.setSelectedPostCount(jsonObject.optInt("selected_works_count"));
		mContest.setTotalPostCount(jsonObject.optInt("total_post"));
		// Flags arrive as integers; only exactly 1 counts as true, so 0, 2 or a missing key all
		// give false.
		mContest.setHasGroup(jsonObject.optInt("is_has_group") == 1);
		mContest.setCanVote(jsonObject.optInt("is_vote") == 1);
		mContest.setLastDay(jsonObject.optInt("last_day"));
		mContest.setPhotoLimitedCount(jsonObject.optInt("photo_max_limit"));
		mContest.setNeedQualification(jsonObject.optInt("has_personal_info") == 1);
		// A missing qualification_url gives the explicit "" default.
		mContest.setQualificationLink(jsonObject.optString("qualification_url", ""));
		// optJSONArray and optJSONObject return null when the key is missing or of another type,
		// and that null passes straight through the helpers below.
		mContest.setInnerGroups(parseInnerGroups(jsonObject.optJSONArray("group")));
		mContest.setPreviewedAwards(parsePrizes(jsonObject.optJSONArray("prizes")));
		mContest.setVoteInfo(parseVoteInfo(jsonObject.optJSONObject("vote_detail")));
	}

	/**
	 * Maps each prize object to a PreviewedAward built from its coverUrl and name; a null array
	 * gives null, while "[]" gives an empty list.
	 */
	private List<PreviewedAward> parsePrizes(JSONArray prizeArray) throws JSONException {
		List<PreviewedAward> previewedAwards = null;
		if (prizeArray != null) {
			previewedAwards = new ArrayList<PreviewedAward>();
			PreviewedAward pa = null;
			for (int i = 0; i < prizeArray.length(); i++) {
				JSONObject json = prizeArray.getJSONObject(i);
				pa = new PreviewedAward(json.optString("coverUrl"), json.optString("name"));
				previewedAwards.add(pa);
			}
		}
		return previewedAwards;
	}

	/**
	 * Builds vote info from the vote_detail object, or returns null when it is absent; setGroups
	 * is called only when vote_group is present.
	 */
	private ContestVoteInfo parseVoteInfo(JSONObject jsonObject) throws JSONException {
		ContestVoteInfo voteInfo = null;
		if (jsonObject != null) {
			voteInfo = new ContestVoteInfo();
			voteInfo.setName(jsonObject.optString("vote_name"));
			voteInfo.setBeginTime(jsonObject.optLong("begin_time"));
			voteInfo.setEndTime(jsonObject.optLong("end_time"));
			voteInfo.setLast_day(jsonObject.optInt("last_day"));
			voteInfo.setLast_hour(jsonObject.optInt("last_hour"));
			if (jsonObject.has("vote_group")) {
				List<InnerGroup> voteGroups = new ArrayList<InnerGroup>();
				// Unlike the top-level sections, a vote_group that is not an array throws
				// JSONException here and fails the whole parse.
				JSONArray groups = jsonObject.getJSONArray("vote_group");
				for (int i = 0; i < groups.length(); i++) {
					JSONObject json = groups.getJSONObject(i);
					InnerGroup group = new InnerGroup();
					group.setId(json.optInt("id"));
					group.setName(json.optString("name"));
					group.setCount(json.optInt("count"));
					// Vote groups read photoLimit and groupAllowPhoto, two keys that
					// parseInnerGroups does not read.
					group.setPhotoLimit(json.optInt("photoLimit"));
					group.setGroupAllowPhoto(json.optInt("groupAllowPhoto"));
					voteGroups.add(group);
				}
				voteInfo.setGroups(voteGroups);
			}
		}
		return voteInfo;
	}

	/**
	 * Same null and empty rules as parsePrizes; each group keeps only id, name and count.
	 */
	private List<InnerGroup> parseInnerGroups(JSONArray jsonArray) throws JSONException {
		List<InnerGroup> innerGroups = null;
		if (jsonArray != null) {
			innerGroups = new ArrayList<InnerGroup>();
			InnerGroup group = null;
			for (int i = 0; i < jsonArray.length(); i++) {
				group = new InnerGroup();
				JSONObject json = jsonArray.getJSONObject(i);
				group.setId(json.optInt("id"));
				group.setName(json.optString("name"));
				group.setCount(json.optInt("count"));
				innerGroups.add(group);
			}
		}
		return innerGroups;
	}

	public Contest getContest() {
		return mContest;
	}
}
