/*
 * Fetches data from ApiUrls.circleTypeUrl() with only the stored token. It hands the parsed
 * CategoryMapParser itself to the callback, leaving the caller to read codes and contents from it.
 */
package cn.dradaria.neoshare.network.circle;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.circle.parser.CategoryMapParser;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.RequestParams;
import cn.dradaria.neoshare.network.core.ResultCallback;

public class UserInfoRequest extends ApiRequest {

    @Override
    protected Object parseResponse(final String response) {
        return parseStatus(response);
    }

    public UserInfoRequest(final ResultCallback<CategoryMapParser> callback) {
        super(ApiUrls.circleTypeUrl(), callback);

        RequestParams params = new RequestParams();
        params.put("token_id", AccountPrefs.getAppTokenId(XApplication.getContext()));
        setParams(params);
    }

    /**
     * Creates a new parser for each response and returns it after parsing, without checking the
     * result code.
     */
    protected CategoryMapParser parseStatus(final String response) {
        CategoryMapParser parser = new CategoryMapParser();
        parser.onRawResponse(response);
        return parser;
    }

}
