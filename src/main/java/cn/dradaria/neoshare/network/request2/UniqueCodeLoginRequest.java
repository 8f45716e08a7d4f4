/*
 * Exchanges a unique code and the device id for account info on the fetch-user-info URL.
 * FetchAccountInfoParser builds the ApiResponse and treats codes 1008 and 1009 as errors without
 * data.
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

public class UniqueCodeLoginRequest extends ParamsRequest<ApiResponse<AccountInfo>> {

    public UniqueCodeLoginRequest(String uniqueCode,ResultCallback<ApiResponse<AccountInfo>> callback){
        super(ApiUrls.fetchUserInfoUrl(),callback);
        addStringParam("unique_code",uniqueCode);
        addStringParam("device_id", CommonUtils.getDeviceId2());
        applyParams();
    }

    @Override
    protected ResultParser<ApiResponse<AccountInfo>> createParser() {
        // Shares its parser with ResumeLoginRequest; the two differ only in the resume parameter.
        return new FetchAccountInfoParser();
    }
}
