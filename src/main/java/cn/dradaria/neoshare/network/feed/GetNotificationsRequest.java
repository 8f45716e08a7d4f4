/*
 * Sends a paged request with token, page index and page size to the recommend-user endpoint. It
 * feeds the raw reply to a new FriendListParser and returns that parser as the result.
 */
package cn.dradaria.neoshare.network.feed;

import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.RequestParams;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.service.parser.FriendListParser;

public class GetNotificationsRequest extends ApiRequest {
	@Override
	protected Object parseResponse(String result) {
		return parseNotificationList(result);
	}

	public GetNotificationsRequest(String tokenId, int pageIndex, int pageSize,
			ResultCallback<FriendListParser> callback) {
		super(ApiUrls.recommendUserUrl(), callback);
		// Builds its own RequestParams and passes them to setParams, because ApiRequest does not
		// offer the add and apply helpers of ParamsRequest.
		RequestParams params = new RequestParams();
		params.put("token_id", tokenId);
		params.put("page_index", pageIndex);
		params.put("page_size", pageSize);
		setParams(params);
	}

	protected FriendListParser parseNotificationList(String result) {
		FriendListParser friendParser = new FriendListParser();
		friendParser.parseData(result);
		return friendParser;
	}
}
