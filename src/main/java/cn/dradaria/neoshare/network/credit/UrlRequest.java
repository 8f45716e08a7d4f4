/*
 * Fetches a credit page address for the current account. The stored app token id is set on the
 * request, and UrlParser returns an ApiResponse that carries the reply's "url" string together
 * with its result code, error code and message.
 */
package cn.dradaria.neoshare.network.credit;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.core.ApiResponse;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.credit.parse.UrlParser;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.network.request.ResultParser;

public class UrlRequest extends ParamsRequest<ApiResponse<String>> {
    public UrlRequest(ResultCallback<ApiResponse<String>> callback) {
        super(ApiUrls.creditUrl(), callback);

        final String appTokenId = AccountPrefs.getAppTokenId(XApplication.getContext());
        // The token is read from AccountPrefs when the request is constructed.
        setTokenId(appTokenId);

        applyParams();
    }

    @Override
    protected ResultParser<ApiResponse<String>> createParser() {
        return new UrlParser();
    }
}
