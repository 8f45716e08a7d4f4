/*
 * Fetches the phone and email binding state of the logged-in account, authenticated by the app
 * token id from AccountPrefs, and returns ProfileParser's AccountBindInfo.
 */
package cn.dradaria.neoshare.network.request2;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.parser.ProfileParser;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.network.request.ResultParser;
import cn.dradaria.neoshare.profile.model.AccountBindInfo;

public class ProfileRequest extends ParamsRequest<AccountBindInfo> {

    public ProfileRequest(ResultCallback<AccountBindInfo> callback) {
        super(ApiUrls.bindInfoUrl(), callback);
        // The token is read once, at construction; a token saved later is not seen by this
        // instance.
        setTokenId(AccountPrefs.getAppTokenId(XApplication.getContext()));
        applyParams();
    }

    @Override
    protected ResultParser<AccountBindInfo> createParser() {
        return new ProfileParser();
    }
}
