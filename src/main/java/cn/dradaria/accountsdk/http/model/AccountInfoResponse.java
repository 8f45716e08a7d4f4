/*
 * Parses an account-info reply body into an error code, message and AccountInfo. parse decides the
 * outcome: an empty body gives code -1, text that is not valid JSON gives -2, and a JSON object
 * without a code key gives null rather than a response. Otherwise the private JSON constructor
 * reads the code and message, then copies each present field of the user_info object into a fresh
 * AccountInfo.
 */
package cn.dradaria.accountsdk.http.model;

import android.text.TextUtils;

import cn.dradaria.accountsdk.http.HttpApiConstants;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountInfoResponse extends BaseResponse {

    private AccountInfo mAccountInfo;

    public AccountInfo getAccountInfo() {
        return mAccountInfo;
    }

    public void setAccountInfo(AccountInfo mAccountInfo) {
        this.mAccountInfo = mAccountInfo;
    }

    private AccountInfoResponse(int errorCode) {
        super(errorCode);
    }

    private AccountInfoResponse(int errorCode, String msg) {
        super(errorCode, msg);
    }

    /**
     * Every field is optional. A JSONException part way through keeps the fields read so far and
     * drops the rest. The error code and message are taken from the "code" and "message" keys.
     */
    private AccountInfoResponse(JSONObject jsonObject) {
        // optInt turns a non-numeric code into 0 and optString turns a missing message into "";
        // parse has already checked that code is present.
        super(jsonObject.optInt(HttpApiConstants.PARAM_CODE),
                jsonObject.optString(HttpApiConstants.PARAM_MESSAGE));
        // Created before parsing, so getAccountInfo is non-null for every JSON-built response,
        // even without user_info.
        mAccountInfo = new AccountInfo();
        try {

            if (jsonObject.has(HttpApiConstants.PARAM_USER_INFO)) {
                // Throws if user_info is not an object, in which case no field is read.
                JSONObject infoObject = jsonObject.getJSONObject(HttpApiConstants.PARAM_USER_INFO);
                // The raw object is stored first so it survives an exception on a later field.
                mAccountInfo.setmResUserObject(infoObject);
                if (infoObject.has(HttpApiConstants.PARAM_TOKEN_ID)) {
                    mAccountInfo.setTokenId(infoObject.getString(HttpApiConstants.PARAM_TOKEN_ID));
                }

                if (infoObject.has(HttpApiConstants.PARAM_UID)) {
                    // getLong also accepts numeric strings: {"uid":"12"} stores 12, while
                    // {"uid":"x"} throws and stops reading.
                    mAccountInfo.setUid(infoObject.getLong(HttpApiConstants.PARAM_UID));
                }
                if (infoObject.has(HttpApiConstants.PARAM_NICK_NAME)) {
                    mAccountInfo.setNickname(infoObject.getString(HttpApiConstants.PARAM_NICK_NAME));
                }
                if (infoObject.has(HttpApiConstants.PARAM_USERNAME)) {
                    mAccountInfo.setUsername(infoObject.getString(HttpApiConstants.PARAM_USERNAME));
                }
                if (infoObject.has(HttpApiConstants.PARAM_MOBILE)) {
                    mAccountInfo.setMobile(infoObject.getString(HttpApiConstants.PARAM_MOBILE));
                }
                if (infoObject.has(HttpApiConstants.PARAM_EMAIL)) {
                    mAccountInfo.setEmail(infoObject.getString(HttpApiConstants.PARAM_EMAIL));
                }
                if (infoObject.has(HttpApiConstants.PARAM_USERNO)) {
                    mAccountInfo.setUserno(infoObject.getString(HttpApiConstants.PARAM_USERNO));
                }
                if (infoObject.has(HttpApiConstants.PARAM_AREA)) {
                    mAccountInfo.setArea(infoObject.getString(HttpApiConstants.PARAM_AREA));
                }
                if (infoObject.has(HttpApiConstants.PARAM_AVATAR)) {
                    mAccountInfo.setAvatar(infoObject.getString(HttpApiConstants.PARAM_AVATAR));
                }
                if (infoObject.has(HttpApiConstants.PARAM_TOKEN_KEY)) {
                    mAccountInfo.setTokenKey(infoObject.getString(HttpApiConstants.PARAM_TOKEN_KEY));
                }
                if (infoObject.has(HttpApiConstants.PARAM_EXPIRES_IN)) {
                    mAccountInfo.setExpiresIn(infoObject.getLong(HttpApiConstants.PARAM_EXPIRES_IN));
                }
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    public static AccountInfoResponse parse(String httpBody) {
        AccountInfoResponse result = null;
        if (!TextUtils.isEmpty(httpBody)) {

            try {
                JSONObject jsonObject = new JSONObject(httpBody);
                // Valid JSON lacking code falls through and returns null, so callers must check
                // for null as well as the error code.
                if (jsonObject.has(HttpApiConstants.PARAM_CODE)) {
                    result = new AccountInfoResponse(jsonObject);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                result = new AccountInfoResponse(-2);
            }
        } else {
            result = new AccountInfoResponse(-1);
        }
        return result;
    }
}
