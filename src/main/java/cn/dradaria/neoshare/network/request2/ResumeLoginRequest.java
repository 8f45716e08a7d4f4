/*
 * Fetches account info for a unique code on the same URL as UniqueCodeLoginRequest, but also sends
 * an integer resume value. FetchAccountInfoParser turns the reply, including codes 1008 and 1009,
 * into an ApiResponse.
 */
package cn.dradaria.neoshare.network.request2;

import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.login.model.AccountInfo;
import cn.dradaria.neoshare.network.core.ApiResponse;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.parser.FetchAccountInfoParser;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.network.request.ResultParser;
import cn.dradaria.neoshare.utils.CommonUtils;

public class ResumeLoginRequest extends ParamsRequest<ApiResponse<AccountInfo>> {

    public ResumeLoginRequest(String uniqueCode, int resume, ResultCallback<ApiResponse<AccountInfo>> callback) {
        super(ApiUrls.fetchUserInfoUrl(), callback);
        addStringParam("unique_code", uniqueCode);
        // The one parameter that differs from UniqueCodeLoginRequest; it is passed through
        // unchanged.
        addIntParam("resume", resume);
        addStringParam("device_id", CommonUtils.getDeviceId2());
        applyParams();
    }

    @Override
    protected ResultParser<ApiResponse<AccountInfo>> createParser() {
        return new FetchAccountInfoParser();
    }
}
