/*
 * Asks for a photo's comment count using the stored token id and the photo id. CommentCountParser
 * reads the reply, and parseResultMap packs the outcome into a code/data map.
 */
package cn.dradaria.neoshare.network.photo;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.RequestParams;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.service.parser2.CommentCountParser;

import java.util.HashMap;
import java.util.Map;

public class PhotoDetailRequest extends ApiRequest {

	@Override
	protected Object parseResponse(String responseString) {
		return parseResultMap(responseString);
	}

	/**
	 * The form keys are "tokenid" and "photo_id". The token is read from AccountPrefs during
	 * construction.
	 */
	public PhotoDetailRequest(String photoId,
			ResultCallback callback) {
		super(ApiUrls.commentCountUrl(), callback);
		RequestParams params = new RequestParams();
		String token = AccountPrefs.getAppTokenId(XApplication.getContext());
		params.put("tokenid", token);
		params.put("photo_id", photoId);
		setParams(params);
	}

	/**
	 * On result code 1 the map holds "code" "1" and the count under "data"; otherwise "code" holds
	 * the parser's error code as a String, and there is no "data".
	 */
	protected Map<String, Object> parseResultMap(String responseString) {
		Map<String, Object> results = new HashMap<String, Object>();
		// A fresh CommentCountParser is made for each response, so no parse state carries over
		// between calls.
		CommentCountParser parser = new CommentCountParser();
		parser.onRawResponse(responseString);
		if (parser.getErrorCode() == 1) {
			results.put("code", String.valueOf(1));
			results.put("data", parser.getCount());
		} else {
			results.put("code", String.valueOf(parser.getErrorCode()));
		}
		return results;
	}
}
