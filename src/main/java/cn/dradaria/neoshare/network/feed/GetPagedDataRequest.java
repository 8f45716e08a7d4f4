/*
 * Requests one page of the user list with token, page index and page size. It returns a
 * UserListParser that has already consumed the raw reply, so callers read the parsed data from
 * that parser.
 */
package cn.dradaria.neoshare.network.feed;

import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.RequestParams;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.service.parser.UserListParser;

public class GetPagedDataRequest extends ApiRequest {
	@Override
	protected Object parseResponse(String result) {
		return parsePagedResult(result);
	}

	public GetPagedDataRequest(String tokenId, int pageIndex, int pageSize,
			ResultCallback<UserListParser> callback) {
		super(ApiUrls.userListUrl(), callback);
		RequestParams params = new RequestParams();
		params.put("token_id", tokenId);
		params.put("page_index", pageIndex);
		params.put("page_size", pageSize);
		setParams(params);
	}

	protected UserListParser parsePagedResult(String result) {
		UserListParser listParser = new UserListParser();
		// The whole reply string is handed to onRawResponse before the parser is returned.
		listParser.onRawResponse(result);
		return listParser;
	}
}
