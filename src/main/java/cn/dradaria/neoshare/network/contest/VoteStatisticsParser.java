/*
 * Turns one vote statistics JSON object into a VoteStats, also storing on it the contest id given
 * to the constructor.
 */
package cn.dradaria.neoshare.network.contest;

import cn.dradaria.neoshare.contest.model.VoteStats;
import cn.dradaria.neoshare.network.request.JsonBaseParser;

import org.json.JSONException;
import org.json.JSONObject;

public class VoteStatisticsParser extends JsonBaseParser {
	VoteStats statistics;
	/**
	 * Set once by the constructor and copied into each new VoteStats.
	 */
	int contestId;
	
	@Override
	public Object getParsedResult() {
		return getStatistics();
	}
	
	public VoteStatisticsParser(int contestId) {
		this.contestId = contestId;
	}
	
	@Override
	protected void parseData(String data) throws JSONException {
		super.parseData(data);
		statistics = new VoteStats();
		// The contest id is stored through setMinChoice before the JSON is read, so it is set even
		// if parsing the text then throws.
		statistics.setMinChoice(contestId);
		JSONObject obj = new JSONObject(data);
		// Missing numeric keys give 0, and a missing next_can_vote gives false.
		statistics.setMaxChoice(obj.optInt("next_wealth_number"));
		statistics.setTotal(obj.optInt("total_vote_number"));
		statistics.setVoted(obj.optInt("user_vote_number"));
		statistics.setClosed(obj.optBoolean("next_can_vote"));
	}

	public VoteStats getStatistics() {
		return statistics;
	}

}
