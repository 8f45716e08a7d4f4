/*
 * Builds a list of SessionInfo from a JSON array string, copying sessionId and cleanCode from each
 * element. getSessions and getParsedResult return that list, which stays null until parseData has
 * run.
 */
package cn.dradaria.neoshare.network.parser2;

import cn.dradaria.neoshare.message.model.SessionInfo;
import cn.dradaria.neoshare.network.request.JsonBaseParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionListParser extends JsonBaseParser {

	private List<SessionInfo> sessions;

	@Override
	public Object getParsedResult() {
		return getSessions();
	}

	public List<SessionInfo> getSessions() {
		return sessions;
	}

	@Override
	protected void parseData(String data) throws JSONException {
		// The base parseData runs first; the list is then rebuilt from scratch, so each call
		// discards the earlier sessions.
		super.parseData(data);
		sessions = new ArrayList<SessionInfo>();
		JSONArray jsonSessions = new JSONArray(data);
		int count = jsonSessions.length();
		for (int i = 0; i < count; ++i) {
			JSONObject jsonSession = jsonSessions.getJSONObject(i);
			SessionInfo session = new SessionInfo();
			session.sessionId = jsonSession.optString("sessionId");
			// A missing key falls back to an empty string or to 0.
			session.cleanCode = jsonSession.optInt("cleanCode");
			sessions.add(session);
		}
	}
}
