/*
 * Plain public-field holder for a third-party uid, a token with its expiry, the names and an
 * avatar URL.
 */
package cn.dradaria.neoshare.login.model;

public class AccountInfo2 {

    public String uid;
    public String accessToken;
    public long expireTime;
    public String userName;
    public String nickname;
    public String avatarUrl;
}
