/*
 * Exposes static wrappers for the account server's endpoints: registration, login, password
 * changes, SMS and email codes, captchas, third-party account binding, identity and profile
 * updates. init stores the app credentials, requestor settings, device map, environment and custom
 * tag in static fields. Each endpoint call then builds a fresh ClientHttpRequestor from those
 * fields, starts from genParameterMap's common device and version fields, adds its own fields and
 * posts to one path. Requests are synchronous; an IOException or SecureClientException is only
 * printed, and the null result is still handed to CommonResponse.parse, or ImageCodeResponse.parse
 * for captcha bytes. init must run first, because genParameterMap reads DEVICE_INFO_MAP.
 */
package cn.dradaria.accountsdk.http.util;

import android.os.Build;
import android.text.TextUtils;

import cn.dradaria.accountsdk.common.SDKLogUtils;
import cn.dradaria.accountsdk.http.HttpApiConstants;
import cn.dradaria.accountsdk.http.model.CommonResponse;
import cn.dradaria.accountsdk.http.model.ImageCodeResponse;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * All members are static, so the class holds one process-wide configuration, and calling init
 * again replaces it for every later request.
 */
public class HttpApis implements HttpApiConstants {

    /**
     * Sent with each request as account_sdk_version by genParameterMap.
     */
    public static final String ACCOUNT_SDK_VERSION = "1.1.0";

    /**
     * Settings handed to every ClientHttpRequestor; init swaps a null argument for a default
     * HttpRequestorParams, so after init this is never null.
     */
    private static HttpRequestorParams mParam = null;
    /**
     * Passed twice to each ClientHttpRequestor, as its second and fourth arguments, alongside
     * mAppKey.
     */
    private static String mAppID;
    private static String mAppKey;
    /**
     * Defaults to 2, the value of ServerEnvType.RELEASE, until init sets it; this class only
     * stores it and returns it through getServerEnv.
     */
    private static int mServerEnv = 2;
    /**
     * Sent as custom_made in every request; starts as CustomType.COMMON, but init overwrites it
     * with whatever it is given, including null.
     */
    private static String mCustomType = CustomType.COMMON;
    /**
     * Device data supplied by the caller; genParameterMap reads unique_id, mobile_mac and
     * apk_version from it, and getUnionIdKey hashes the first two. It is public and mutable, so a
     * later init or a direct assignment changes what later requests send.
     */
    public static Map<String, String> DEVICE_INFO_MAP;

    /**
     * Stores the configuration used by every request. Only param is checked for null: a null map
     * makes each later request fail with a NullPointerException inside genParameterMap, and a null
     * custom leaves custom_made null in the parameter map.
     */
    public static void init(String appID, String appKey, HttpRequestorParams param,
                     Map<String, String> map, int serverEnv, String custom) {
        mAppID = appID;
        mAppKey = appKey;
        mParam = param;
        // Falls back to a default-constructed HttpRequestorParams so the requestor constructors
        // always receive a non-null settings object.
        if (mParam == null) {
            mParam = new HttpRequestorParams();
        }
        DEVICE_INFO_MAP = map;
        mServerEnv = serverEnv;
        mCustomType = custom;
    }

    /**
     * Returns the environment set by init, or 2 (RELEASE) before init runs; compare it against the
     * ServerEnvType constants.
     */
    public static int getServerEnv() {
        return mServerEnv;
    }

    /**
     * Checks a username and password against the profile endpoint. login_tag is fixed at 1, the
     * same flag sent by the SMS set-info call and the email activation check.
     */
    public static CommonResponse loginOrCheckAccount(String accountName, String password) {
        ClientHttpRequestor requestor = new ClientHttpRequestor(mParam, mAppID, mAppKey, mAppID);

        Map<String, Object> parameters = genParameterMap();
        parameters.put("username", accountName);
        parameters.put("password", password);
        parameters.put("login_tag", 1);

        String response = null;
        try {
            response = requestor.doPost("/profile/check_password.zte", parameters);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SecureClientException e) {
            e.printStackTrace();
        }

        // A failed request still reaches parse, with null; the exception is printed and never
        // rethrown, so callers see failures only through the parsed response.
        return CommonResponse.parse(response);
    }

    /**
     * Sends only the common fields plus the username.
     */
    public static CommonResponse isAccountExis(String accountName) {
        ClientHttpRequestor requestor = new ClientHttpRequestor(mParam, mAppID, mAppKey, mAppID);

        Map<String, Object> parameters = genParameterMap();
        parameters.put("username", accountName);

        String response = null;
        try {
            response = requestor.doPost("/profile/is_exist.zte", parameters);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SecureClientException e) {
            e.printStackTrace();
        }

        return CommonResponse.parse(response);
    }

    /**
     * Sends the login token with the old and the new password; nothing here checks that they
     * differ or are non-empty.
     */
    public static CommonResponse changeAccountPassword(String taokenId, String oldPd, String newPd) {
        ClientHttpRequestor requestor = new ClientHttpRequestor(mParam, mAppID, mAppKey, mAppID);

        Map<String, Object> parameters = genParameterMap();
        parameters.put("token_id", taokenId);
        parameters.put("old_password", oldPd);
        parameters.put("new_password", newPd);

        String response = null;
        try {
            response = requestor.doPost("/profile/change_password.zte", parameters);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SecureClientException e) {
            e.printStackTrace();
        }

        return CommonResponse.parse(response);
    }

    /**
     * Uploads the avatar as a file part alongside the form fields; the fourth doPost argument is
     * passed as null.
     */
    public static CommonResponse changeUserAvatar(String taokenId, File file) {
        ClientHttpRequestor requestor = new ClientHttpRequestor(mParam, mAppID, mAppKey, mAppID);

        Map<String, Object> parameters = genParameterMap();
        parameters.put("token_id", taokenId);

        // A fresh map holds the single file part, keyed by the form field name avatar.
        Map<String, File> mapFiles = new HashMap<String, File>();
        mapFiles.put("avatar", file);

        String response = null;
        try {
            response = requestor.doPost("/profile/change_avatar.zte", parameters, mapFiles, null);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SecureClientException e) {
            e.printStackTrace();
        }

        return CommonResponse.parse(response);
    }

    /**
     * Uses the three-argument doPost with null as its last argument, unlike most calls here, which
     * use the two-argument form.
     */
    public static CommonResponse fetchUniqueCode(String taokenId) {
        ClientHttpRequestor requestor = new ClientHttpRequestor(mParam, mAppID, mAppKey, mAppID);

        Map<String, Object> parameters = genParameterMap();
        parameters.put("token_id", taokenId);

        String response = null;
        try {
            response = requestor.doPost("/profile/fetch_unique_code.zte", parameters, null);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SecureClientException e) {
            e.printStackTrace();
        }

        return CommonResponse.parse(response);
    }

    /**
     * The four fetch wrappers differ only in the type sent to /sms/fetch_code.zte: 1 for
     * registration, 0 for password retrieval, 2 for binding a third-party account and 10 for
     * supplementing a mobile.
     */
    public static CommonResponse fetchRegisterSmsCode(String mobile) {
        return sendAuthMessage(mobile, 1);
    }

    public static CommonResponse fetchRetrievePasswordSmsCode(String mobile) {
        return sendAuthMessage(mobile, 0);
    }

    public static CommonResponse fetchBindThirdAccountSmsCode(String mobile) {
        return sendAuthMessage(mobile, 2);
    }

    public static CommonResponse fetchSupplemetnMobileSmsCode(String mobile) {
        return sendAuthMessage(mobile, 10);
    }

    /**
     * The check wrappers reuse the fetch wrappers' type numbers, so a code fetched with type 1 is
     * checked with type 1; no check wrapper here uses type 10.
     */
    public static CommonResponse checkRegisterSmsCode(String mobile, String smsCode) {
        return checkAuthCode(mobile, smsCode, 1);
    }

    public static CommonResponse checkRetrievePasswordSmsCode(String mobile, String smsCode) {
        return checkAuthCode(mobile, smsCode, 0);
    }

    public static CommonResponse checkBindThirdAccountSmsCode(String mobile, String smsCode) {
        return checkAuthCode(mobile, smsCode, 2);
    }

    /**
     * Both wrappers post to /sms/set_info.zte; type 1 creates a phone account and type 0 resets
     * the password, with the SMS code sent as active_code.
     */
    public static CommonResponse createPhoneAccount(String mobile, String password, String autuCode) {
        return registerAndCreateNewPassword(mobile, password, autuCode, 1);
    }

    public static CommonResponse resetPassword(String mobile, String password, String autuCode) {
        return registerAndCreateNewPassword(mobile, password, autuCode, 0);
    }

    /**
     * Fetches a captcha image as raw bytes through a GET. The length argument is sent as height,
     * so fetchImageCode(120, 40) asks for a 120-wide, 40-high image.
     */
    public static ImageCodeResponse fetchImageCode(int width, int length) {
        ClientHttpRequestor requestor = new ClientHttpRequestor(mParam, mAppID, mAppKey, mAppID);
        SDKLogUtils.d("fetchImageCode()");
        Map<String, Object> parameters = genParameterMap();
        parameters.put("height", length);
        parameters.put("width", width);

        byte[] response = null;
        try {
            response = requestor.doGetImage("/captcha/fetch_code.zte", parameters, null);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SecureClientException e) {
            e.printStackTrace();
        }

        // After a caught exception the byte array is still null when it reaches
        // ImageCodeResponse.parse.
        return ImageCodeResponse.parse(response);
    }

    /**
     * Posts the text typed for the captcha image as the captcha field.
     */
    public static CommonResponse checkImageCode(String code) {
        ClientHttpRequestor requestor = new ClientHttpRequestor(mParam, mAppID, mAppKey, mAppID);

        Map<String, Object> parameters = genParameterMap();
        parameters.put("captcha", code);

        String response = null;
        try {
            response = requestor.doPost("/captcha/check_code.zte", parameters);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SecureClientException e) {
            e.printStackTrace();
        }

        return CommonResponse.parse(response);
    }

    /**
     * The mail wrappers all go through fetchEmail: type 4 for registration and 3 for password
     * retrieval. The first send uses again 0 and carries the password and captcha; a resend uses
     * again 1 and sends both as empty strings.
     */
    public static CommonResponse sendRegisterMail(String emailAddress, String password,
                                                  String imageCode) {
        return fetchEmail(emailAddress, 4, password, imageCode, 0);
    }

    public static CommonResponse sendRegisterMailAgain(String emailAddress) {
        return fetchEmail(emailAddress, 4, "", "", 1);
    }

    public static CommonResponse sendRetrievePasswordMail(String emailAddress, String password,
                                                          String imageCode) {
        return fetchEmail(emailAddress, 3, password, imageCode, 0);
    }

    public static CommonResponse sendRetrievePasswordMailAgain(String emailAddress) {
        return fetchEmail(emailAddress, 3, "", "", 1);
    }

    /**
     * Asks whether the registration email (type 4) has been activated; checkIsEmailActive is
     * called only with type 4 in this class.
     */
    public static CommonResponse checkIsRegisterMailActive(String emailAddress, String password) {
        return checkIsEmailActive(emailAddress, password, 4);
    }

    /**
     * Logs in with a third-party identity. The request carries union_id, a seconds timestamp and a
     * SHA-1 key over both, plus the provider type and access token; type 2 requires an open id,
     * and any other type sends open_id empty.
     */
    public static CommonResponse thirdAccountLogin(String nickname, String figureUrl, String unionId,
                                                   String wxOpenId, String accessToken, int type) {
        // A null or empty nickname becomes "" before it is hashed, so the key never contains the
        // text "null" that StringBuilder appends for a null reference.
        if (TextUtils.isEmpty(nickname)) {
            nickname = "";
        }
        ClientHttpRequestor requestor = new ClientHttpRequestor(mParam, mAppID, mAppKey, mAppID);

        Map<String, Object> parameters = genParameterMap();
        // Seconds since the epoch, cast to int; the same value goes into union_id_time and into
        // the hashed key, so the two always agree within one request.
        int time = (int) (System.currentTimeMillis() / 1000);
        parameters.put("union_id", unionId);
        parameters.put("union_id_time", time);
        // The key mixes in the device's unique_id and mobile_mac, so it changes if init receives a
        // different device map.
        parameters.put("union_id_key", getUnionIdKey(unionId, nickname, time));
        parameters.put("third_account_type", type);
        parameters.put("access_token", accessToken);

        //wechat
        if (type == 2) {
            // Throws before any network call, so a missing open id for type 2 reaches the caller
            // as an IllegalArgumentException rather than as a server reply.
            if (TextUtils.isEmpty(wxOpenId)) {
                throw new IllegalArgumentException("wxOpenId can not be null!");
            }
            parameters.put("open_id", wxOpenId);
        } else {
            // Sent as an empty string rather than left out, so every third-party request here has
            // an open_id field.
            parameters.put("open_id", "");
        }
        parameters.put("nickname", nickname);
        parameters.put("figure", figureUrl);

        String response = null;
        try {
            response = requestor.doPost("/third_account/login.zte", parameters);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SecureClientException e) {
            e.printStackTrace();
        }

        return CommonResponse.parse(response);
    }

    /**
     * Same third-party fields and open-id rule as thirdAccountLogin, plus a mobile, its SMS code
     * as active_code and a password, posted to bind the identity to a new mobile account.
     */
    public static CommonResponse thirdAccountloginByBindMobile(String mobile, String password, String nickname,
                                                               String figureUrl, String unionId, String wxOpenId, String accessToken,
                                                               int type, String activationCode) {
        if (TextUtils.isEmpty(nickname)) {
            nickname = "";
        }
        ClientHttpRequestor requestor = new ClientHttpRequestor(mParam, mAppID, mAppKey, mAppID);

        Map<String, Object> parameters = genParameterMap();
        int time = (int) (System.currentTimeMillis() / 1000);
        parameters.put("union_id", unionId);
        parameters.put("union_id_time", time);
        parameters.put("union_id_key", getUnionIdKey(unionId, nickname, time));
        parameters.put("third_account_type", type);
        parameters.put("access_token", accessToken);

        //wechat
        if (type == 2) {
            if (TextUtils.isEmpty(wxOpenId)) {
                throw new IllegalArgumentException("wxOpenId can not be null!");
            }
            parameters.put("open_id", wxOpenId);
        } else {
            parameters.put("open_id", "");
        }
        parameters.put("nickname", nickname);
        parameters.put("figure", figureUrl);
        parameters.put("mobile", mobile);
        parameters.put("active_code", activationCode);
        parameters.put("password", password);
        String response = null;
        try {
            response = requestor.doPost("/third_account/bind_new_mobile.zte", parameters);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SecureClientException e) {
            e.printStackTrace();
        }

        return CommonResponse.parse(response);
    }

    /**
     * Shared by the two public email-binding calls below; again is 0 on the first send and 1 on a
     * resend, where password and captcha go out as empty strings.
     */
    private static CommonResponse fetchEmailToBindThirdAccount(String emailAddress, String figureUrl, String password,
                                                               String code, String nickname, String unionId, String wxOpenId,
                                                               String accessToken, int type, int isAgain) {
        if (TextUtils.isEmpty(nickname)) {
            nickname = "";
        }
        ClientHttpRequestor requestor = new ClientHttpRequestor(mParam, mAppID, mAppKey, mAppID);

        Map<String, Object> parameters = genParameterMap();
        int time = (int) (System.currentTimeMillis() / 1000);
        parameters.put("union_id", unionId);
        parameters.put("union_id_time", time);
        parameters.put("union_id_key", getUnionIdKey(unionId, nickname, time));
        parameters.put("third_account_type", type);
        parameters.put("access_token", accessToken);

        //wechat
        if (type == 2) {
            if (TextUtils.isEmpty(wxOpenId)) {
                throw new IllegalArgumentException("wxOpenId can not be null!");
            }
            parameters.put("open_id", wxOpenId);
        } else {
            parameters.put("open_id", "");
        }
        parameters.put("nickname", nickname);
        parameters.put("figure", figureUrl);
        parameters.put("email", emailAddress);
        parameters.put("captcha", code);
        parameters.put("password", password);
        parameters.put("again", isAgain);

        String response = null;
        try {
            response = requestor.doPost("/third_account/fetch_bind_email.zte", parameters);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SecureClientException e) {
            e.printStackTrace();
        }

        return CommonResponse.parse(response);
    }

    /**
     * Sends the binding email the first time, with the password and captcha the user entered.
     */
    public static CommonResponse sendEmailToBindThirdAccount(String emailAddress, String figureUrl, String password,
                                                             String code, String nickname, String unionId, String wxOpenId,
                                                             String accessToken, int type) {
        if (TextUtils.isEmpty(nickname)) {
            nickname = "";
        }
        return fetchEmailToBindThirdAccount(emailAddress, figureUrl, password,
                code, nickname, unionId, wxOpenId, accessToken, type, 0);
    }

    /**
     * Resends the binding email; only the identity fields are needed, with password and captcha
     * sent empty and again set to 1.
     */
    public static CommonResponse sendEmailToBindThirdAccountAgain(String emailAddress, String figureUrl,
                                                                  String nickname, String unionId, String wxOpenId,
                                                                  String accessToken, int type) {
        if (TextUtils.isEmpty(nickname)) {
            nickname = "";
        }
        return fetchEmailToBindThirdAccount(emailAddress, figureUrl, "",
                "", nickname, unionId, wxOpenId, accessToken, type, 1);
    }

    /**
     * Checks activation of the binding email, using the same email and password that were given
     * when it was sent.
     */
    public static CommonResponse checkIsEmailActiveToBindThirdAccount(String emailAddress, String password) {
        ClientHttpRequestor requestor = new ClientHttpRequestor(mParam, mAppID, mAppKey, mAppID);

        Map<String, Object> parameters = genParameterMap();
        parameters.put("email", emailAddress);
        parameters.put("password", password);

        String response = null;
        try {
            response = requestor.doPost("/third_account/check_bind_email.zte", parameters);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SecureClientException e) {
            e.printStackTrace();
        }

        return CommonResponse.parse(response);
    }

    /**
     * Links the third-party identity to an existing account by its username and password.
     * accessToken comes before wxOpenId in this parameter list, the reverse of thirdAccountLogin,
     * so callers must match the order.
     */
    public static CommonResponse loginAndBindToExistAccount(String nickname, String figureUrl, String unionId,
                                                            String accessToken, String wxOpenId, String account,
                                                            String password, int type) {
        if (TextUtils.isEmpty(nickname)) {
            nickname = "";
        }
        ClientHttpRequestor requestor = new ClientHttpRequestor(mParam, mAppID, mAppKey, mAppID);

        Map<String, Object> parameters = genParameterMap();
        int time = (int) (System.currentTimeMillis() / 1000);
        parameters.put("union_id", unionId);
        parameters.put("union_id_time", time);
        parameters.put("union_id_key", getUnionIdKey(unionId, nickname, time));
        parameters.put("third_account_type", type);
        parameters.put("access_token", accessToken);

        //wechat
        if (type == 2) {
            if (TextUtils.isEmpty(wxOpenId)) {
                throw new IllegalArgumentException("wxOpenId can not be null!");
            }
            parameters.put("open_id", wxOpenId);
        } else {
            parameters.put("open_id", "");
        }
        parameters.put("nickname", nickname);
        parameters.put("figure", figureUrl);
        parameters.put("username", account);
        parameters.put("password", password);

        String response = null;
        try {
            response = requestor.doPost("/third_account/bind_exist_account.zte", parameters);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SecureClientException e) {
            e.printStackTrace();
        }

        return CommonResponse.parse(response);
    }

    /**
     * For a user who is already logged in: the token identifies the account, and the third-party
     * fields, built the same way as for login, are attached to it.
     */
    public static CommonResponse bindThirdAccontWhenLoggedIn(String nickname, String figureUrl, String unionId,
                                                             String accessToken, String wxOpenId, String taokenId, int type) {
        if (TextUtils.isEmpty(nickname)) {
            nickname = "";
        }
        ClientHttpRequestor requestor = new ClientHttpRequestor(mParam, mAppID, mAppKey, mAppID);

        Map<String, Object> parameters = genParameterMap();
        int time = (int) (System.currentTimeMillis() / 1000);
        parameters.put("union_id", unionId);
        parameters.put("union_id_time", time);
        parameters.put("union_id_key", getUnionIdKey(unionId, nickname, time));
        parameters.put("third_account_type", type);
        parameters.put("access_token", accessToken);

        //wechat
        if (type == 2) {
            if (TextUtils.isEmpty(wxOpenId)) {
                throw new IllegalArgumentException("wxOpenId can not be null!");
            }
            parameters.put("open_id", wxOpenId);
        } else {
            parameters.put("open_id", "");
        }
        parameters.put("nickname", nickname);
        parameters.put("figure", figureUrl);
        parameters.put("token_id", taokenId);

        String response = null;
        try {
            response = requestor.doPost("/third_account/bind_third_account.zte", parameters);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SecureClientException e) {
            e.printStackTrace();
        }

        return CommonResponse.parse(response);
    }

    /**
     * Only the provider type and token are sent to remove a link; no union id, timestamp or key.
     */
    public static CommonResponse unbindThirdAccontWhenLoggedIn(String taokenId, int type) {
        ClientHttpRequestor requestor = new ClientHttpRequestor(mParam, mAppID, mAppKey, mAppID);

        Map<String, Object> parameters = genParameterMap();
        parameters.put("third_account_type", type);
        parameters.put("token_id", taokenId);

        String response = null;
        try {
            response = requestor.doPost("/third_account/unbind_third_account.zte", parameters);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SecureClientException e) {
            e.printStackTrace();
        }

        return CommonResponse.parse(response);
    }

    /**
     * Attaches a mobile to the logged-in account, sending the SMS code as active_code.
     */
    public static CommonResponse modifyMobileSupplement(String taokenId, String mobile, String authCode) {
        ClientHttpRequestor requestor = new ClientHttpRequestor(mParam, mAppID, mAppKey, mAppID);

        Map<String, Object> parameters = genParameterMap();
        parameters.put("token_id", taokenId);
        parameters.put("mobile", mobile);
        parameters.put("active_code", authCode);

        String response = null;
        try {
            response = requestor.doPost("/third_account/supplement_mobile.zte", parameters);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SecureClientException e) {
            e.printStackTrace();
        }

        return CommonResponse.parse(response);
    }

    /**
     * Both wrappers use the four-argument fetchEmailToModifyEmailAddress, which posts to
     * /third_account/fetch_supplement_email.zte; the five-argument overload of the same name
     * further down posts to /email/fetch_modify_email.zte instead.
     */
    public static CommonResponse modifyEmailAddressSupplement(String taokenId, String mail, String verificationCode) {
        return fetchEmailToModifyEmailAddress(taokenId, mail, verificationCode, 0);
    }

    public static CommonResponse modifyEmailAddressSupplementAgain(String taokenId, String mail) {
        return fetchEmailToModifyEmailAddress(taokenId, mail, "", 1);
    }

    /**
     * Takes the token first, then the email; the code passed in is sent as captcha, and a resend
     * sends it empty with again set to 1.
     */
    private static CommonResponse fetchEmailToModifyEmailAddress(String taokenId, String mail,
                                                                 String verificationCode, int isAgain) {
        ClientHttpRequestor requestor = new ClientHttpRequestor(mParam, mAppID, mAppKey, mAppID);

        Map<String, Object> parameters = genParameterMap();
        parameters.put("email", mail);
        parameters.put("token_id", taokenId);
        parameters.put("captcha", verificationCode);
        parameters.put("again", isAgain);

        String response = null;
        try {
            response = requestor.doPost("/third_account/fetch_supplement_email.zte", parameters);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SecureClientException e) {
            e.printStackTrace();
        }

        return CommonResponse.parse(response);
    }

    /**
     * Takes the email first and the token second, the reverse of the supplement fetch above.
     */
    public static CommonResponse checkSupplementEmailIsActive(String emailAddress, String taokenId) {
        ClientHttpRequestor requestor = new ClientHttpRequestor(mParam, mAppID, mAppKey, mAppID);

        Map<String, Object> parameters = genParameterMap();
        parameters.put("email", emailAddress);
        parameters.put("token_id", taokenId);

        String response = null;
        try {
            response = requestor.doPost("/third_account/check_supplement_email.zte", parameters);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SecureClientException e) {
            e.printStackTrace();
        }

        return CommonResponse.parse(response);
    }

    /**
     * Sends only the token and the common fields.
     */
    public static CommonResponse fetThirdAccountBindRelation(String taokenId) {
        ClientHttpRequestor requestor = new ClientHttpRequestor(mParam, mAppID, mAppKey, mAppID);

        Map<String, Object> parameters = genParameterMap();
        parameters.put("token_id", taokenId);

        String response = null;
        try {
            response = requestor.doPost("/third_account/fetch_bind_relation.zte", parameters);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SecureClientException e) {
            e.printStackTrace();
        }

        return CommonResponse.parse(response);
    }

    /**
     * All four verify wrappers call userVerify with the caller's type unchanged; the method name
     * only selects again, 0 for the first send and 1 for a resend.
     */
    public static CommonResponse userVerifyByMobile(String taokenId, int type) {
        return userVerify(taokenId, type, 0);
    }

    public static CommonResponse userVerifyByMobileAgain(String taokenId, int type) {
        return userVerify(taokenId, type, 1);
    }

    public static CommonResponse userVerifyByEmail(String taokenId, int type) {
        return userVerify(taokenId, type, 0);
    }

    public static CommonResponse userVerifyByEmailAgain(String taokenId, int type) {
        return userVerify(taokenId, type, 1);
    }

    /**
     * Backs the four SMS fetch wrappers; the type argument selects the purpose of the code.
     */
    private static CommonResponse sendAuthMessage(String mobile, int type) {
        ClientHttpRequestor requestor = new ClientHttpRequestor(mParam, mAppID, mAppKey, mAppID);

        Map<String, Object> parameters = genParameterMap();
        parameters.put("mobile", mobile);
        parameters.put("type", type);

        String response = null;
        try {
            response = requestor.doPost("/sms/fetch_code.zte", parameters);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SecureClientException e) {
            e.printStackTrace();
        }

        return CommonResponse.parse(response);
    }

    /**
     * Public, so callers may pass type values other than the 0, 1 and 2 used by the check
     * wrappers.
     */
    public static CommonResponse checkAuthCode(String mobile, String authCode, int type) {
        ClientHttpRequestor requestor = new ClientHttpRequestor(mParam, mAppID, mAppKey, mAppID);

        Map<String, Object> parameters = genParameterMap();
        parameters.put("mobile", mobile);
        parameters.put("active_code", authCode);
        parameters.put("type", type);

        String response = null;
        try {
            response = requestor.doPost("/sms/check_code.zte", parameters);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SecureClientException e) {
            e.printStackTrace();
        }

        return CommonResponse.parse(response);
    }

    /**
     * Backs createPhoneAccount and resetPassword; login_tag 1 is sent for both the creation and
     * the reset.
     */
    private static CommonResponse registerAndCreateNewPassword(String mobile, String password,
                                                               String autuCode, int type) {
        ClientHttpRequestor requestor = new ClientHttpRequestor(mParam, mAppID, mAppKey, mAppID);

        Map<String, Object> parameters = genParameterMap();
        parameters.put("mobile", mobile);
        parameters.put("type", type);
        parameters.put("active_code", autuCode);
        parameters.put("password", password);
        parameters.put("login_tag", 1);

        String response = null;
        try {
            response = requestor.doPost("/sms/set_info.zte", parameters);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SecureClientException e) {
            e.printStackTrace();
        }

        return CommonResponse.parse(response);
    }

    /**
     * Backs the four mail wrappers, with type 4 or 3 and again 0 or 1 as those wrappers set them.
     */
    private static CommonResponse fetchEmail(String mail, int type, String password, String imageCode,
                                             int isAgain) {
        ClientHttpRequestor requestor = new ClientHttpRequestor(mParam, mAppID, mAppKey, mAppID);

        Map<String, Object> parameters = genParameterMap();
        parameters.put("email", mail);
        parameters.put("type", type);
        parameters.put("password", password);
        parameters.put("captcha", imageCode);
        parameters.put("again", isAgain);

        String response = null;
        try {
            response = requestor.doPost("/email/fetch_email.zte", parameters);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SecureClientException e) {
            e.printStackTrace();
        }

        return CommonResponse.parse(response);
    }

    /**
     * Also sends login_tag 1, like the password check and the SMS set-info call.
     */
    private static CommonResponse checkIsEmailActive(String emailAddress, String password, int type) {
        ClientHttpRequestor requestor = new ClientHttpRequestor(mParam, mAppID, mAppKey, mAppID);

        Map<String, Object> parameters = genParameterMap();
        parameters.put("email", emailAddress);
        parameters.put("password", password);
        parameters.put("type", type);
        parameters.put("login_tag", 1);

        String response = null;
        try {
            response = requestor.doPost("/email/check_active.zte", parameters);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SecureClientException e) {
            e.printStackTrace();
        }

        return CommonResponse.parse(response);
    }

    /**
     * Requests an SMS code for a new mobile; verify_code carries the verificationCode argument
     * unchanged, and modifyMobile later sends the same field together with the SMS code.
     */
    public static CommonResponse sendSmsCodeToModifyPhone(String taokenId, String mobile, String verificationCode) {
        ClientHttpRequestor requestor = new ClientHttpRequestor(mParam, mAppID, mAppKey, mAppID);

        Map<String, Object> parameters = genParameterMap();
        parameters.put("mobile", mobile);
        parameters.put("token_id", taokenId);
        parameters.put("verify_code", verificationCode);

        String response = null;
        try {
            response = requestor.doPost("/sms/fetch_modify_code.zte", parameters);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SecureClientException e) {
            e.printStackTrace();
        }

        return CommonResponse.parse(response);
    }

    /**
     * Completes the mobile change: the same mobile and verify_code as the fetch call, plus the SMS
     * code received, sent as active_code.
     */
    public static CommonResponse modifyMobile(String taokenId, String mobile, String verificationCode,
                                              String authCode) {
        ClientHttpRequestor requestor = new ClientHttpRequestor(mParam, mAppID, mAppKey, mAppID);

        Map<String, Object> parameters = genParameterMap();
        parameters.put("mobile", mobile);
        parameters.put("token_id", taokenId);
        parameters.put("verify_code", verificationCode);
        parameters.put("active_code", authCode);

        String response = null;
        try {
            response = requestor.doPost("/sms/modify_mobile.zte", parameters);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SecureClientException e) {
            e.printStackTrace();
        }

        return CommonResponse.parse(response);
    }

    /**
     * Only the token is sent, no email address.
     */
    public static CommonResponse checkVerifyEmailIsActive(String taokenId) {
        ClientHttpRequestor requestor = new ClientHttpRequestor(mParam, mAppID, mAppKey, mAppID);

        Map<String, Object> parameters = genParameterMap();
        parameters.put("token_id", taokenId);

        String response = null;
        try {
            response = requestor.doPost("/email/user_verify_check.zte", parameters);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SecureClientException e) {
            e.printStackTrace();
        }

        return CommonResponse.parse(response);
    }

    /**
     * Takes the email first and the token second, while the four-argument overload above takes the
     * token first; mixing them up sends the wrong values without any compile error, since both are
     * Strings.
     */
    public static CommonResponse sendEmailToModifyEmailAddress(String emailAddress, String taokenId,
                                                               String verificationCode, String imageCode) {
        return fetchEmailToModifyEmailAddress(emailAddress, taokenId, verificationCode, imageCode, 0);
    }

    public static CommonResponse sendEmailToModifyEmailAddressAgain(String emailAddress, String taokenId,
                                                                    String verificationCode) {
        return fetchEmailToModifyEmailAddress(emailAddress, taokenId, verificationCode, "", 1);
    }

    /**
     * Posts to /email/fetch_modify_email.zte with both a verify_code and a captcha; a resend sends
     * captcha empty and again set to 1.
     */
    private static CommonResponse fetchEmailToModifyEmailAddress(String emailAddress, String taokenId,
                                                                 String verificationCode, String imageCode,
                                                                 int isAgain) {
        ClientHttpRequestor requestor = new ClientHttpRequestor(mParam, mAppID, mAppKey, mAppID);

        Map<String, Object> parameters = genParameterMap();
        parameters.put("email", emailAddress);
        parameters.put("token_id", taokenId);
        parameters.put("verify_code", verificationCode);
        parameters.put("captcha", imageCode);
        parameters.put("again", isAgain);

        String response = null;
        try {
            response = requestor.doPost("/email/fetch_modify_email.zte", parameters);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SecureClientException e) {
            e.printStackTrace();
        }

        return CommonResponse.parse(response);
    }

    /**
     * 检查修改后的邮箱是否已激活
     */
    public static CommonResponse checkModifyEmailIsActive(String tokenId) {
        // Pairs with sendEmailToModifyEmailAddress; only the token is sent.
        ClientHttpRequestor requestor = new ClientHttpRequestor(mParam, mAppID, mAppKey, mAppID);

        Map<String, Object> parameters = genParameterMap();
        parameters.put("token_id", tokenId);

        String response = null;
        try {
            response = requestor.doPost("/email/modify_email_check.zte", parameters);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SecureClientException e) {
            e.printStackTrace();
        }

        return CommonResponse.parse(response);
    }

    /**
     * The SMS counterpart to checkVerifyEmailIsActive; unlike that call it also sends the code the
     * user entered, as active_code.
     */
    public static CommonResponse checkUserVerifySmsCode(String taokenId, String authCode) {
        ClientHttpRequestor requestor = new ClientHttpRequestor(mParam, mAppID, mAppKey, mAppID);

        Map<String, Object> parameters = genParameterMap();
        parameters.put("token_id", taokenId);
        parameters.put("active_code", authCode);

        String response = null;
        try {
            response = requestor.doPost("/sms/user_verify_check.zte", parameters);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SecureClientException e) {
            e.printStackTrace();
        }

        return CommonResponse.parse(response);
    }

    /**
     * Backs the four verify wrappers; verify_type is the caller's type, and again is 0 or 1.
     */
    private static CommonResponse userVerify(String taokenId, int verifyType, int isAgain) {
        ClientHttpRequestor requestor = new ClientHttpRequestor(mParam, mAppID, mAppKey, mAppID);

        Map<String, Object> parameters = genParameterMap();
        parameters.put("token_id", taokenId);
        parameters.put("verify_type", verifyType);
        parameters.put("again", isAgain);

        String response = null;
        try {
            response = requestor.doPost("/profile/user_verify.zte", parameters);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SecureClientException e) {
            e.printStackTrace();
        }

        return CommonResponse.parse(response);
    }

    /**
     * identityType is passed through as an int, and the name and number are sent without any
     * format check.
     */
    public static CommonResponse userCertification(String taokenId, String name, String identity, int identityType) {
        ClientHttpRequestor requestor = new ClientHttpRequestor(mParam, mAppID, mAppKey, mAppID);

        Map<String, Object> parameters = genParameterMap();
        parameters.put("token_id", taokenId);
        parameters.put("real_name", name);
        parameters.put("identity_number", identity);
        parameters.put("identity_type", identityType);

        String response = null;
        try {
            response = requestor.doPost("/profile/change_real_identity.zte", parameters);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SecureClientException e) {
            e.printStackTrace();
        }
        return CommonResponse.parse(response);
    }

    /**
     * Sends only the token and the common fields.
     */
    public static CommonResponse getRealIdentity(String taokenId) {
        ClientHttpRequestor requestor = new ClientHttpRequestor(mParam, mAppID, mAppKey, mAppID);

        Map<String, Object> parameters = genParameterMap();
        parameters.put("token_id", taokenId);

        String response = null;
        try {
            response = requestor.doPost("/profile/get_real_identity.zte", parameters);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SecureClientException e) {
            e.printStackTrace();
        }

        return CommonResponse.parse(response);
    }

    /**
     * 站点的自动登录接口.
     */
    public static CommonResponse appWebSynlogin(String tokenId, String callBackUrl) {
        // The token and callback URL go out as the form fields token_id and url.
        ClientHttpRequestor requestor = new ClientHttpRequestor(mParam, mAppID, mAppKey, mAppID);

        Map<String, Object> parameters = genParameterMap();
        parameters.put("token_id", tokenId);
        parameters.put("url", callBackUrl);
        // 日志中不输出 token
        Map<String, Object> logged = new HashMap<String, Object>(parameters);
        // Removing the token from a copy keeps token_id in the request itself; removing it from
        // parameters would send the request without it.
        logged.remove("token_id");
        SDKLogUtils.d(logged.toString());

        String response = null;
        try {
            response = requestor.doPost("/profile/app_web_synlogin.zte", parameters);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SecureClientException e) {
            e.printStackTrace();
        }

        return CommonResponse.parse(response);
    }

    /**
     * type is a String here, unlike the int type sent by the SMS and email calls.
     */
    public static CommonResponse changeUserInfo(String tokenId, String content, String type) {
        ClientHttpRequestor requestor = new ClientHttpRequestor(mParam, mAppID, mAppKey, mAppID);

        Map<String, Object> parameters = genParameterMap();
        parameters.put("token_id", tokenId);
        parameters.put("content", content);
        parameters.put("type", type);
        // 日志中不输出 token
        Map<String, Object> logged = new HashMap<String, Object>(parameters);
        logged.remove("token_id");
        SDKLogUtils.d(logged.toString());

        String response = null;
        try {
            response = requestor.doPost("/profile/user/basic_update.zte", parameters);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SecureClientException e) {
            e.printStackTrace();
        }

        return CommonResponse.parse(response);
    }

    /**
     * Builds a new map for each request, so one call's fields never carry into another. It holds
     * ten common fields; callers add theirs afterwards, and a caller key with the same name would
     * overwrite a common one.
     */
    private static Map<String, Object> genParameterMap() {
        Map<String, Object> parameters = new HashMap<String, Object>();
        // Throws NullPointerException if init has not run or was given a null map; missing keys
        // only yield null values.
        parameters.put("unique_id", DEVICE_INFO_MAP.get("unique_id"));
        parameters.put("mobile_mac", DEVICE_INFO_MAP.get("mobile_mac"));
        // Both mobile_name and mobile_model carry Build.DEVICE; system_model is the build's
        // display string.
        parameters.put("mobile_name", Build.DEVICE);
        parameters.put("mobile_model", Build.DEVICE);
        parameters.put("system_model", Build.DISPLAY);
        parameters.put("apk_version", DEVICE_INFO_MAP.get("apk_version"));
        // Locale.toString gives forms such as en_US.
        parameters.put("lang", Locale.getDefault().toString());
        parameters.put("custom_made", mCustomType);
        parameters.put("account_sdk_version", ACCOUNT_SDK_VERSION);
        // A new random token for every request, from UUidUtil.
        parameters.put("random_token", UUidUtil.randomToken());
        // Logs only the common fields; caller-specific fields such as tokens and passwords are
        // added after this and never appear in this line.
        SDKLogUtils.d("" + parameters.toString());
        return parameters;
    }

    /**
     * Concatenates unionId, nickname, the device unique_id and mobile_mac, and the timestamp, then
     * hashes the result with SHA-1. For unionId "u1", nickname "", unique_id "d", mobile_mac "m"
     * and time 1700000000, the hashed input is "u1dm1700000000".
     */
    private static String getUnionIdKey(String unionId, String nickname, int time) {
        String url = null;
        StringBuilder sb = new StringBuilder();
        sb.append(unionId).append(nickname).append(DEVICE_INFO_MAP.get("unique_id"))
                .append(DEVICE_INFO_MAP.get("mobile_mac")).append(time);
        try {
            // If SHA-1 is unavailable, the exception is printed and null is returned, so
            // union_id_key goes into the map as null.
            url = Sha1.doSha1(sb.toString());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return url;
    }

    /**
     * Values for the serverEnv argument of init; this class only stores the value and returns it.
     */
    public interface ServerEnvType {
        int DEV = 0;
        int TEST = 1;
        int RELEASE = 2;
    }

    /**
     * Values for the custom argument of init, sent as custom_made.
     */
    public interface CustomType {
        String COMMON = "nubia";
        String PPTV = "pptv";
    }
}
