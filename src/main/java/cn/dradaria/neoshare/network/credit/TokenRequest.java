/*
 * Sends the stored app token id to the common token endpoint and expects no parsed value, so its
 * result type is Void and it supplies no parser of its own.
 */
package cn.dradaria.neoshare.network.credit;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.request.ParamsRequest;

public class TokenRequest extends ParamsRequest<Void> {
    public TokenRequest(ResultCallback<Void> callback) {
        super(ApiUrls.commonTokenUrl(), callback);

        final String appTokenId = AccountPrefs.getAppTokenId(XApplication.getContext());
        setTokenId(appTokenId);

        applyParams();
    }
}
