/*
 * Parses an account-info response into an ApiResponse with an AccountInfo. onRawResponse first
 * checks the top-level code: for 1008 or 1009 it records that code as the error and builds a
 * response with no data, otherwise it passes the body to JsonBaseParser.onRawResponse. parseData
 * always starts a fresh ApiResponse from the current codes and, when given data, fills in the User
 * and account fields.
 */
package cn.dradaria.neoshare.network.parser;

import android.text.TextUtils;

import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.login.model.AccountInfo;
import cn.dradaria.neoshare.network.core.ApiResponse;
import cn.dradaria.neoshare.network.request.JsonBaseParser;
import cn.dradaria.neoshare.utils.NeoLog;

import org.json.JSONException;
import org.json.JSONObject;

public class FetchAccountInfoParser extends JsonBaseParser {

    /**
     * Stays null if onRawResponse finds no code key or cannot parse the body, since parseData is
     * then not reached from here.
     */
    private ApiResponse<AccountInfo> accountInfo;

    @Override
    public Object getParsedResult() {
        return getAccountInfo();
    }

    public ApiResponse<AccountInfo> getAccountInfo(){
        return accountInfo;
    }

    @Override
    public void onRawResponse(String rawResponse) {
        NeoLog.debug("FetchAccountInfoParser","FetchAccountInfoParser parse");
        try {
            JSONObject jsonObject = new JSONObject(rawResponse);
            String resultCode = "";
            if (jsonObject.has("code")) {

                resultCode = jsonObject.getString("code");

                // Example: a body with code "1009" skips the base handling and yields an
                // ApiResponse carrying that error code and no AccountInfo.
                if ("1008".equals(resultCode) || "1009".equals(resultCode)) {
                    setErrorCode(resultCode);
                    parseData(null);
                } else {
                    super.onRawResponse(rawResponse);
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void parseData(String data) throws JSONException {
        // Created before the empty check so that a null or empty body still leaves a non-null
        // response holding only the codes.
        accountInfo = new ApiResponse<>(getResultCode(), getErrorCode());
        if (TextUtils.isEmpty(data)) {
            NeoLog.info("FetchAccountInfoParser", "parseData is empty.");
            return;
        }

        try {
            NeoLog.info("FetchAccountInfoParser", "parseData");
            AccountInfo info = new AccountInfo();
            JSONObject json = new JSONObject(data);
            User user = new User();

            user.setUserId(json.optString("id"));
            user.setName(json.optString("name"));
            user.setNickname(json.optString("nickname"));
            user.setSign(json.optString("signature"));
            user.setAvatarUrl(json.optString("avatar"));
            user.setSex(json.optString("sex"));
            user.setLevel(json.optInt("title_type"));
            user.setFollowers(json.optInt("follow_count"));
            user.setFans(json.optInt("fans_count"));
            info.setUser(user);

            // 如遇到非空字段缺失几个，暂时当成空处理
            info.setTokenId(json.optString("token_id"));
            info.setAccessKey(json.optString("access_key"));
            info.setSecretKey(json.optString("secret_key"));
            info.setBound(json.optBoolean("is_bind"));

            // Attached only after every field is read; a JSONException is logged and leaves the
            // code-only response in place.
            accountInfo.setData(info);
        } catch (JSONException e) {
            e.printStackTrace();
            NeoLog.info("FetchAccountInfoParser", "parseData:" + e.getMessage());
        }
    }
}
