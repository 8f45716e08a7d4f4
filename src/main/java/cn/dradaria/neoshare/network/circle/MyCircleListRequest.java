/*
 * Asks about the user's own circle, using the stored token and no other params. CircleStatusParser
 * returns an ApiResponse carrying a CircleCreateResult.
 */
package cn.dradaria.neoshare.network.circle;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.circle.model.CircleCreateResult;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.core.ApiResponse;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.network.request.ResultParser;
import cn.dradaria.neoshare.network.circle.parser.CircleStatusParser;

public class MyCircleListRequest extends ParamsRequest<ApiResponse<CircleCreateResult>> {

	public MyCircleListRequest(ResultCallback<ApiResponse<CircleCreateResult>> listener) {
        // The URL comes from ApiUrls.isCreateCircleUrl().
        super(ApiUrls.isCreateCircleUrl(), listener);
		// The token is read once, at construction.
		setTokenId(AccountPrefs.getAppTokenId(XApplication.getContext()));
        applyParams();
    }

    @Override
    protected ResultParser<ApiResponse<CircleCreateResult>> createParser() {
        return new CircleStatusParser();
    }

}
