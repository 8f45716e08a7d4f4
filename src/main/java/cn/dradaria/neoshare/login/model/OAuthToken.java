package cn.dradaria.neoshare.login.model;

import java.io.Serializable;

/**
 * A third-party OAuth grant as an authorization page returns it: the platform, the access token
 * and how long it lasts, and the user it belongs to. It travels in a result Intent.
 */
public class OAuthToken implements Serializable {
    private String platform;
    private String accessToken;
    private long expiresIn;
    private String userId;
    private String userName;
    private String screenName;

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    /** Seconds from the grant. */
    public void setExpiresIn(long expiresIn) {
        this.expiresIn = expiresIn;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }
}
