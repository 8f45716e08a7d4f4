/*
 * Carries the outcome of a third-party OAuth sign-in as plain get/set properties: which provider
 * it came from, the provider's user id, the access token and its lifetime, and the user's names
 * and avatar address. It implements Serializable, and nothing here checks or converts any value.
 */
package cn.dradaria.neoshare.login.rebuild;

import java.io.Serializable;

public class AccessInfo implements Serializable {
    private String type;
    private String openid;
    private String accessToken;
    private String username;
    private String nickname;
    private String userImageUrl;
    /**
     * The Douban flow copies the response's expires_in number in here unchanged.
     */
    private long expireIn;
    public String getType() {
        return type;
    }
    public void setType(String type) {
        this.type = type;
    }
    public String getOpenid() {
        return openid;
    }
    public void setOpenid(String openid) {
        this.openid = openid;
    }
    public String getAccessToken() {
        return accessToken;
    }
    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }
    public long getExpireIn() {
        return expireIn;
    }
    public void setExpireIn(long expireIn) {
        this.expireIn = expireIn;
    }
    public String getUsername() {
        return username;
    }
    public void setUsername(String username) {
        this.username = username;
    }
    public String getNickname() {
        return nickname;
    }
    public void setNickname(String nickname) {
        this.nickname = nickname;
    }
    public String getUserImageUrl() {
        return userImageUrl;
    }
    public void setUserImageUrl(String userImageUrl) {
        this.userImageUrl = userImageUrl;
    }
    /**
     * Shows only the token and the username.
     */
    @Override
    public String toString() {
        return "accessToken:"+this.accessToken+ " username:"+username;
    }
}
