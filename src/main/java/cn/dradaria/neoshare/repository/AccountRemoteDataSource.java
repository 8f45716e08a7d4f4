/*
 * Starts account login requests: each method logs its name, builds one request with the caller's
 * callback, executes it at once and returns it so the caller can hold it. Results come back only
 * through the callback.
 */
package cn.dradaria.neoshare.repository;

import cn.dradaria.neoshare.login.model.AccountInfo;
import cn.dradaria.neoshare.network.request2.PasswordLoginRequest;
import cn.dradaria.neoshare.network.request2.ResumeLoginRequest;
import cn.dradaria.neoshare.network.request2.UniqueCodeLoginRequest;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.ApiResponse;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.utils.NeoLog;

public class AccountRemoteDataSource {
    private static final String TAG = "AccountRemoteDataSource";

    public ApiRequest fetchAccountInfo(String unique_code, ResultCallback<ApiResponse<AccountInfo>> callback) {
        NeoLog.info(TAG, "fetchAccountInfo");
        ApiRequest<ApiResponse<AccountInfo>> request = new UniqueCodeLoginRequest(unique_code, callback);
        request.execute();
        return request;
    }

    public ApiRequest cancelDeleteAccountInfo(String token, ResultCallback<ApiResponse<AccountInfo>> callback) {
        NeoLog.info(TAG, "cancelDeleteAccountInfo");
        // ResumeLoginRequest with 1; rebindAccountInfo sends the same request type with 2, and
        // that integer is the only difference between the two methods.
        ApiRequest<ApiResponse<AccountInfo>> request = new ResumeLoginRequest(token, 1, callback);
        request.execute();
        return request;
    }

    public ApiRequest rebindAccountInfo(String token, ResultCallback<ApiResponse<AccountInfo>> callback) {
        NeoLog.info(TAG, "rebindAccountInfo");
        ApiRequest<ApiResponse<AccountInfo>> request = new ResumeLoginRequest(token, 2, callback);
        request.execute();
        return request;
    }

    public ApiRequest fetchAccountInfoWithExtra(String acc_name, String acc_password, ResultCallback<ApiResponse<AccountInfo>> callback) {
        // Logs under the fetchAccountInfo label; the request here is a name and password login.
        NeoLog.info(TAG, "fetchAccountInfo");
        ApiRequest<ApiResponse<AccountInfo>> request = new PasswordLoginRequest(acc_name, acc_password, callback);
        request.execute();
        return request;
    }

}
