/*
 * Sends a circle name to the URL from ApiUrls.isSameCircleUrl(). ResultWrapperParser wraps the
 * reply in ApiResponse<Void>, so the callback sees only the status and no payload.
 */
package cn.dradaria.neoshare.network.circle;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.core.ApiResponse;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.network.request.ResultParser;
import cn.dradaria.neoshare.network.request.ResultWrapperParser;

public class CircleCreateRequest2 extends ParamsRequest<ApiResponse<Void>> {

	public CircleCreateRequest2(String circleName, ResultCallback<ApiResponse<Void>> listener) {
        super(ApiUrls.isSameCircleUrl(), listener);
		// The token is read from AccountPrefs on the application context when the request is
		// constructed, rather than passed in by the caller.
		setTokenId(AccountPrefs.getAppTokenId(XApplication.getContext()));
        addStringParam("circle_name", circleName);
        applyParams();
    }

    @Override
    protected ResultParser<ApiResponse<Void>> createParser() {
        return new ResultWrapperParser();
    }

}
