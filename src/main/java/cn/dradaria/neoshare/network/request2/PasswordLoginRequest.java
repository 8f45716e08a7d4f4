/*
 * Logs in with an account name and password, also sending the device id, and parses the reply with
 * AccountInfoParser into an ApiResponse holding the AccountInfo.
 */
package cn.dradaria.neoshare.network.request2;

import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.login.model.AccountInfo;
import cn.dradaria.neoshare.network.core.ApiResponse;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.parser.AccountInfoParser;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.network.request.ResultParser;
import cn.dradaria.neoshare.utils.CommonUtils;

public class PasswordLoginRequest extends ParamsRequest<ApiResponse<AccountInfo>> {

    public PasswordLoginRequest(String account, String password, ResultCallback<ApiResponse<AccountInfo>> callback) {
        super(ApiUrls.loginNubiaBbsUrl(), callback);
        // Account and password are sent exactly as given; nothing here trims or checks them.
        addStringParam("account", account);
        addStringParam("password", password);
        addStringParam("device_id", CommonUtils.getDeviceId2());
        applyParams();
    }

    @Override
    protected ResultParser<ApiResponse<AccountInfo>> createParser() {
        // Returns a new AccountInfoParser on each call, so no cached response is shared between
        // parsers.
        return new AccountInfoParser();
    }
}
