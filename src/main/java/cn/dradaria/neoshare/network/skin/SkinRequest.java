/*
 * Fetches the current skin description from skinUrl, and SkinParser turns the reply into an
 * ApiResponse that wraps a SkinModel for the callback.
 */
package cn.dradaria.neoshare.network.skin;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.listener.SkinModel;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.core.ApiResponse;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.network.request.ResultParser;
import cn.dradaria.neoshare.network.skin.parser.SkinParser;

public class SkinRequest extends ParamsRequest<ApiResponse<SkinModel>> {

    public SkinRequest(ResultCallback<ApiResponse<SkinModel>> resultCallback) {
        super(ApiUrls.skinUrl, resultCallback);
        // The token is attached only when an account is logged in; otherwise the request goes out
        // without one. It is set before applyParams, which the constructor calls last.
        if (AccountPrefs.isLoggedIn(XApplication.getContext())) {
            setTokenId(AccountPrefs.getAppTokenId(XApplication.getContext()));
        }
        applyParams();
    }

    @Override
    protected ResultParser<ApiResponse<SkinModel>> createParser() {
        return new SkinParser();
    }

}
