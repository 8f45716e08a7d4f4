/*
 * Sends only the stored app token id to the reply endpoint. ResultWrapperParser parses the outcome
 * into an ApiResponse<Void>, so no payload comes back.
 */
package cn.dradaria.neoshare.network.photo;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.core.ApiResponse;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.network.request.ResultParser;
import cn.dradaria.neoshare.network.request.ResultWrapperParser;

public class ReplyRequest extends ParamsRequest<ApiResponse<Void>> {
    public ReplyRequest(ResultCallback<ApiResponse<Void>> callback) {
        super(ApiUrls.replyUrl(), callback);

        final String tokenId = AccountPrefs.getAppTokenId(XApplication.getContext());
        // No other parameters are added before applyParams().
        setTokenId(tokenId);

        applyParams();
    }

    @Override
    protected ResultParser<ApiResponse<Void>> createParser() {
        return new ResultWrapperParser();
    }
}
