/*
 * Reads remain_time as a long from the data object; it stays 0 when the key is absent, and
 * getParsedResult boxes it as a Long.
 */
package cn.dradaria.neoshare.service.parser;

import org.json.JSONException;
import org.json.JSONObject;

public class RemainTimeParser extends JsonBaseParser {

	private long remainTime;

	@Override
	public Object getParsedResult() {
		return getRemainTime();
	}

	public Long getRemainTime() {
		return remainTime;
	}

	@Override
	public void parseData(String data) throws JSONException {
		JSONObject json = new JSONObject(data);
		if (json.has("remain_time")) {
			remainTime = json.getLong("remain_time");
		}
	}
}
