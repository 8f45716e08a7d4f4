/*
 * Reads sender authentication data: the authentication string goes into a FileRecord's path and
 * userfulTime into its size, while more_url and bind_url are saved through CommonUtils under fixed
 * keys.
 */
package cn.dradaria.neoshare.service.parser;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.share.model.FileRecord;
import cn.dradaria.neoshare.utils.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SenderAuthParser extends JsonBaseParser {

	private FileRecord authInfo;

	@Override
	public Object getParsedResult() {
		return authInfo;
	}

	@Override
	public void parseData(String data) {
		try {
			// Created before parsing, so after malformed JSON getParsedResult returns an empty
			// record rather than null; the error is only printed.
			this.authInfo = new FileRecord();
			LogUtil2.logDebugTag("GetFeedSenderAuthInfoParser", "data=" + data);
			JSONObject senderInfo = new JSONObject(data);
			if (senderInfo.has("authentication")) {
				authInfo.setPath(senderInfo.getString("authentication"));
			}

			if (senderInfo.has("userfulTime")) {
				authInfo.setSize(senderInfo.getLong("userfulTime"));
			}

			if (senderInfo.has("more_url")) {
				CommonUtils.saveCertificationUrl(
						"key_certification_more",
						senderInfo.getString("more_url"));
			}

			if (senderInfo.has("bind_url")) {
				CommonUtils.saveCertificationUrl(
						"key_certification_bind",
						senderInfo.getString("bind_url"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
