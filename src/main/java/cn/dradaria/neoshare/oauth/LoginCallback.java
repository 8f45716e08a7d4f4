/*
 * Gson model for the "response" object of the token reply, mapping snake_case JSON names onto
 * fields. AuthManager reads the access token from it and passes the whole object to
 * ThirdMallPayHelper.saveToken.
 */
package cn.dradaria.neoshare.oauth;

import com.google.gson.annotations.SerializedName;

public class LoginCallback {

    @SerializedName("access_token")
    private String accessToken;

    @SerializedName("refresh_token")
    private String refreshToken;

    /**
     * Stays 0 when the reply omits expires_in.
     */
    @SerializedName("expires_in")
    private int expiresIn;

    @SerializedName("scope")
    private String scope;

    /**
     * Only the access token and the expiry have accessors; the refresh token, scope and openId
     * show up only through toString.
     */
    @SerializedName("openId")
    private String openId;

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setExpiresIn(int expiresIn) {
        this.expiresIn = expiresIn;
    }

    public int getExpiresIn() {
        return expiresIn;
    }

    /**
     * Prints every field, the tokens included, under the label TokenInfo.
     */
    @Override
    public String toString() {
        return "TokenInfo{" +
                "accessToken='" + accessToken + '\'' +
                ", refreshToken='" + refreshToken + '\'' +
                ", expiresIn=" + expiresIn +
                ", scope='" + scope + '\'' +
                ", openId='" + openId + '\'' +
                '}';
    }
}
