/*
 * Holds the OAuth request settings (client id, redirect URI, response type, scope, state and a
 * skip-confirm flag) that the SDK passes to the web and account-app flows. A Builder collects the
 * values, and build() copies them into a new instance through the private constructor. The
 * instance stays mutable afterwards through its own chaining setters, which the proxy uses to
 * switch the response type on each call. It is Serializable so it can travel in an Intent bundle.
 */
package cn.dradaria.oauthsdk;

import java.io.Serializable;

public class OAuthInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String mClientId;
    private String mRedirectUri;
    private String mResponseType;
    /**
     * The constructor always replaces this initial value with the builder's scope, so an instance
     * built without setScope has a null scope, not an empty one.
     */
    private String mScope = "";
    private String mState;
    private boolean mSkipConfirm;

    /**
     * Reachable only through Builder.build(). Each builder field is copied once, so later builder
     * changes do not affect this instance.
     */
    private OAuthInfo(Builder builder) {
        mClientId = builder.clientId;
        mRedirectUri = builder.redirectUri;
        mResponseType = builder.responseType;
        mScope = builder.scope;
        mState = builder.state;
        mSkipConfirm = builder.skipConfirm;
    }

    public OAuthInfo setClientId(String clientId) {
        this.mClientId = clientId;
        return this;
    }

    public OAuthInfo setRedirectUri(String redirectUri) {
        this.mRedirectUri = redirectUri;
        return this;
    }

    public OAuthInfo setScope(String scope) {
        this.mScope = scope;
        return this;
    }

    public OAuthInfo setState(String state) {
        this.mState = state;
        return this;
    }

    public OAuthInfo setSkipConfirm(boolean skipconfirm) {
        this.mSkipConfirm = skipconfirm;
        return this;
    }

    public OAuthInfo setResponseType(String type) {
        this.mResponseType = type;
        return this;
    }

    public String getClientId() {
        return mClientId;
    }

    public String getRedirectUri() {
        return mRedirectUri;
    }

    public String getResponseType() {
        return mResponseType;
    }

    public String getScope() {
        return mScope;
    }

    public String getState() {
        return mState;
    }

    public boolean getSkipConfirm() {
        return mSkipConfirm;
    }

    public static class Builder {
        private String clientId;
        private String redirectUri;
        /**
         * Defaults to the implicit-grant value, but each proxy flow overwrites it with token or
         * code before use.
         */
        private String responseType = "token";
        private String scope;
        private String state;
        private boolean skipConfirm;

        public Builder setClientId(String clientId) {
            this.clientId = clientId;
            return this;
        }

        public Builder setRedirectUri(String redirectUri) {
            this.redirectUri = redirectUri;
            return this;
        }

        public Builder setScope(String scope) {
            this.scope = scope;
            return this;
        }

        public Builder setState(String state) {
            this.state = state;
            return this;
        }

        public Builder setSkipConfirm(boolean skipConfirm) {
            this.skipConfirm = skipConfirm;
            return this;
        }

        public Builder setResponseType(String type) {
            this.responseType = type;
            return this;
        }

        public OAuthInfo build() {
            return new OAuthInfo(this);
        }
    }
}
