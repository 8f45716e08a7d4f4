/*
 * Loads one page of a photo's comments with their mention info. The stored token, the photo id,
 * the page index and size, and an optional time go out as form fields. parseResultMap then turns
 * the reply into a code/data map through CommentListParser.
 */
package cn.dradaria.neoshare.network.photo;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.RequestParams;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.request.parser.CommentListParser;

import java.util.HashMap;
import java.util.Map;

public class CommentListRequest extends ApiRequest {

	@Override
	protected Object parseResponse(String responseString) {
		return parseResultMap(responseString);
	}

	public CommentListRequest(String photoId, int pageIndex, int pageSize,
			String time, ResultCallback<Map<String, Object>> callback) {
		super(ApiUrls.commentWithAtInfoUrl(), callback);
		RequestParams params = new RequestParams();
		String token = AccountPrefs.getAppTokenId(XApplication.getContext());
		params.put("tokenid", token);
		params.put("photoid", photoId);
		// The paging values are sent as decimal strings.
		params.put("pageindex", String.valueOf(pageIndex));
		params.put("pagesize", String.valueOf(pageSize));
		// A null time leaves the field out of the form entirely.
		if (time != null) {
			params.put("time", time);
		}
		setParams(params);
	}

	protected Map<String, Object> parseResultMap(String responseString) {
		Map<String, Object> results = new HashMap<String, Object>();
		CommentListParser commentParser = new CommentListParser();
		commentParser.onRawResponse(responseString);
		// Success is judged on getResultCode() here. On failure the parser's error code goes under
		// "code" as a String, and no "data" is set.
		if (commentParser.getResultCode() == 1) {
			results.put("code", String.valueOf(1));
			results.put("data", commentParser.getComments());
		} else {
			results.put("code", String.valueOf(commentParser.getErrorCode()));
		}
		return results;
	}
}
