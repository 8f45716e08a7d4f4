/*
 * Fetches a User from the official-letter endpoint, sending only the token, and parses the reply
 * with UserInfoParser.
 */
package cn.dradaria.neoshare.network.message;

import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.RequestParams;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.parser2.UserInfoParser;
import cn.dradaria.neoshare.utils.NeoLog;

public class UserInfoRequest extends ApiRequest<User> {
	private final String TAG = UserInfoRequest.class.getSimpleName();

	/**
	 * The callback is accepted as a raw ResultCallback, so unchecked and rawtypes warnings are
	 * suppressed when it is passed to the typed superclass.
	 */
	@SuppressWarnings("unchecked")
	public UserInfoRequest(String token, @SuppressWarnings("rawtypes") ResultCallback callback) {
		super(ApiUrls.officialLetterUrl(), callback);
		RequestParams params = new RequestParams();
		params.put("token_id", token);
		setParams(params);
	}

	@Override
	protected User parseResponse(String rawString) {
		// The raw reply is logged at debug level before parsing.
		NeoLog.debug(TAG, rawString);

		UserInfoParser parser = new UserInfoParser();
		parser.onRawResponse(rawString);

		return parser.getUser();
	}
}
