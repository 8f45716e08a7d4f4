package cn.dradaria.accountsdk.http.model;

import org.json.JSONObject;

/**
 * The account fields of a response's "user_info" object, and that object as it came.
 */
public class AccountInfo {
    private JSONObject mResUserObject;
    private String mTokenId;
    private String mTokenKey;
    private long mUid;
    private long mExpiresIn;
    private String mNickname;
    private String mUsername;
    private String mMobile;
    private String mEmail;
    private String mUserno;
    private String mArea;
    private String mAvatar;

    void setmResUserObject(JSONObject resUserObject) {
        mResUserObject = resUserObject;
    }

    void setTokenId(String tokenId) {
        mTokenId = tokenId;
    }

    void setTokenKey(String tokenKey) {
        mTokenKey = tokenKey;
    }

    void setUid(long uid) {
        mUid = uid;
    }

    void setExpiresIn(long expiresIn) {
        mExpiresIn = expiresIn;
    }

    void setNickname(String nickname) {
        mNickname = nickname;
    }

    void setUsername(String username) {
        mUsername = username;
    }

    void setMobile(String mobile) {
        mMobile = mobile;
    }

    void setEmail(String email) {
        mEmail = email;
    }

    void setUserno(String userno) {
        mUserno = userno;
    }

    void setArea(String area) {
        mArea = area;
    }

    void setAvatar(String avatar) {
        mAvatar = avatar;
    }
}
