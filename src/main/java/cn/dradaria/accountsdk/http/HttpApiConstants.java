/*
 * Collects the constants for the account service API: three host URLs, request paths, JSON key
 * names and small groups of numeric codes. Each path starts with a slash and no host ends with
 * one, so joining a host and a path by plain concatenation gives exactly one separator. The key
 * names include those the response models in this package read, such as code, message, response
 * and user_info.
 */
package cn.dradaria.accountsdk.http;

public interface HttpApiConstants {

    /**
     * Unlike the other two hosts this one already carries a path prefix, so every request path
     * lands after /account_sdk.
     */
    String HOST_URL_DEV = "https://passport-dev.server.example/account_sdk";

    String HOST_URL_TEST = "https://passport-test.server.example";

    String HOST_URL_RELEASE = "https://asdk.server.example";

    /**
     * Paths for SMS, captcha, profile, email and third-party account operations; each ends in .zte
     * and none carries a host.
     */
    String URL_FETCH_CODE = "/sms/fetch_code.zte";

    String URL_CHECK_AUTH_CODE = "/sms/check_code.zte";

    String URL_FETCH_IMAGE_CODE = "/captcha/fetch_code.zte";

    String URL_CHECK_IMAGE_CODE = "/captcha/check_code.zte";

    String URL_SMS_REGISTER = "/sms/set_info.zte";

    String URL_LOGIN = "/profile/check_password.zte";

    String URL_MODIFY_PHONE = "/sms/modify_mobile.zte";

    String URL_CHANGE_PASSWORD = "/profile/change_password.zte";

    String URL_CHANGE_USER_AVATAR = "/profile/change_avatar.zte";

    String URL_CHANGE_INFO = "/profile/user/basic_update.zte";

    String URL_USER_VERIFY = "/profile/user_verify.zte";

    String URL_CHECK_VERIFY_ACTIVECODE = "/sms/user_verify_check.zte";

    String URL_FETCH_MODIFY_PHONE_SMSCODE = "/sms/fetch_modify_code.zte";

    String URL_FETCH_EMAIL = "/email/fetch_email.zte";

    String URL_FETCH_MODIFY_EMAIL = "/email/fetch_modify_email.zte";

    String URL_CHECK_EMAIL = "/email/check_active.zte";

    String URL_CHECK_VERIFY_EMAIL_IS_ACTIVE_ = "/email/user_verify_check.zte";

    String URL_CHECK_MODIFY_EMAIL_IS_ACTIVE_ = "/email/modify_email_check.zte";

    String URL_CHECK_ACCOUNT_EXIST = "/profile/is_exist.zte";

    String URL_USER_CERTIFICATION = "/profile/change_real_identity.zte";

    String URL_GET_REAL_IDENTITY = "/profile/get_real_identity.zte";

    String URL_THIRD_ACCOUNT_LOGIN = "/third_account/login.zte";

    String URL_FETCH_BIND_RELATION = "/third_account/fetch_bind_relation.zte";

    String URL_THIRD_LOGIN_BIND_EXIST_NUBIA_ACCOUNT = "/third_account/bind_exist_account.zte";

    String URL_THIRD_ACCOUNT_BIND_NEW_MOBILE = "/third_account/bind_new_mobile.zte";

    String URL_BIND_THIRD_ACCOUNT = "/third_account/bind_third_account.zte";

    String URL_SUPPLEMENT_MOBILE = "/third_account/supplement_mobile.zte";

    String URL_UNBIND_THIRD_ACCOUNT = "/third_account/unbind_third_account.zte";

    String URL_CHECK_EMAIL_BIND_THIRD_ACCOUNT = "/third_account/check_bind_email.zte";

    String URL_FETCH_EMAIL_BIND_THIRD_ACCOUNT = "/third_account/fetch_bind_email.zte";

    String URL_CHECK_SUPPLEMENT_EMAIL = "/third_account/check_supplement_email.zte";

    String URL_SUPPLEMENT_EMAIL = "/third_account/fetch_supplement_email.zte";

    String URL_FETCH_UNIQUE_CODE = "/profile/fetch_unique_code.zte";

    String URL_APP_WEB_SYNLOGIN = "/profile/app_web_synlogin.zte";

    /**
     * Parameter and JSON key names; a constant's name does not always match its wire value, so
     * match server payloads by value.
     */
    String PARAM_SIGN = "sign";

    String PARAM_USERNAME = "username";

    String PARAM_PASSWORD = "password";

    String PARAM_ACTIVE_CODE = "active_code";

    String PARAM_VERIFY_CODE = "verify_code";

    String PARAM_NEW_PASSWORD = "new_password";

    String PARAM_OLD_PASSWORD = "old_password";

    /**
     * The wire key is display_name; AccountInfoResponse stores this key as the nickname.
     */
    String PARAM_NICK_NAME = "display_name";

    String PARAM_REAL_NAME = "real_name";

    String PARAM_AVATAR = "avatar";

    String PARAM_IDENTITY_TYPE = "identity_type";

    String PARAM_IDENTITY_NUMBER = "identity_number";

    String PARAM_CODE = "code";

    String PARAM_UID = "uid";

    String PARAM_EMAIL = "email";

    String PARAM_MOBILE = "mobile";

    String PARAM_MESSAGE = "message";

    String PARAM_RESULT = "result";

    String PARAM_AREA = "area";

    String PARAM_USERNO = "userno";

    String PARAM_AGAIN = "again";

    String PARAM_TYPE = "type";

    String PARAM_TOKEN_ID = "token_id";

    String PARAM_TOKEN_KEY = "token_key";

    String PARAM_EXPIRES_IN = "expires_in";

    String PARAM_USER_INFO = "user_info";

    String PARAM_THIRD_ACCOUNT_TYPE = "third_account_type";

    /**
     * The wire key is the generic open_id, not a provider-specific name.
     */
    String PARAM_WX_OPEN_ID = "open_id";

    String PARAM_UNION_ID = "union_id";

    /**
     * The wire value is the bare key status.
     */
    String PARAM_THIRDBIND_STATUS = "status";

    String PARAM_THIRD_NICKNAME = "nickname";

    String PARAM_THIRD_FIGURE = "figure";

    String PARAM_UNIONID_TIME = "union_id_time";

    String PARAM_UNIONID_KEY = "union_id_key";

    String PARAM_CAPTCHA = "captcha";

    String PARAM_RESPONSE = "response";

    String PARAM_CONTENT = "content";

    /**
     * The wire value is url.
     */
    String PARAM_WEB_LOGIN = "url";

    String PARAM_LOGIN_TAG = "login_tag";

    String PARAM_VERIFY_TYPE = "verify_type";

    String PARAM_WIDTH = "width";

    String PARAM_HEIGHT = "height";

    /**
     * 0 asks for a fresh code and 1 for a resend; Mail uses the same pair.
     */
    interface Send {
        int NEW_ONE = 0;
        int AGAIN = 1;
    }

    interface Mail {
        int NEW_EMAIL = 0;
        int AGAIN = 1;
    }

    /**
     * SMS purposes; the values 0 to 2 and 10 share none with EmailActiveType's 3 and 4.
     */
    interface SmsActiveType {
        int RETRIEVE_PASSWORD = 0;

        int REGISTER = 1;

        int BIND_ACCOUNT = 2;

        int SUPPLEMENT_PHONE = 10;
    }

    interface EmailActiveType {
        int RETRIEVE_PASSWORD = 3;

        int REGISTER = 4;
    }

    /**
     * Values don't follow declaration order: the second constant is 2 and the third is 1, so check
     * existing values before adding a type.
     */
    interface ThirdAccountType {
        int TYPE_QQ = 0;

        int TYPE_WX = 2;

        int TYPE_WB = 1;
    }

    /**
     * Numbering starts at 1; no constant uses 0.
     */
    interface InfoType {
        int NICK_NAME = 1;
        int SEX = 2;
        int BIRTHDAY = 3;
        int AREA = 4;
    }

    interface VerifyType {
        int EMAIL = 0;
        int PHONE = 1;
    }

}
