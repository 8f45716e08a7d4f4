/*
 * Parcelable holder for an OAuth result: access token, expiry, scope, client key, state and code,
 * each read from a string map by its wire key. Parcelling writes the same six keys into a map, and
 * the CREATOR feeds the map it reads back through the constructor, so the fields round-trip
 * unchanged.
 */
package cn.dradaria.oauthsdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedHashMap;
import java.util.Map;

public class OAuthToken implements Parcelable {

    private String mAccessToken;
    private String mExpireIn;
    private String mScope;
    private String mClientKey;
    private String mState;
    private String mCode;

    /**
     * Absent keys leave their fields null. The code flows pass only code and state, so there the
     * access token, expiry, scope and client key stay null.
     */
    public OAuthToken(Map<String, String> map) {
        this.mAccessToken = map.get("access_token");
        this.mExpireIn = map.get("expires_in");
        this.mScope = map.get("scope");
        this.mClientKey = map.get("client_key");
        this.mState = map.get("state");
        this.mCode = map.get("code");
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public String getExpireIn() {
        return mExpireIn;
    }

    public String getScope() {
        return mScope;
    }

    public String getClientKey() {
        return mClientKey;
    }

    public String getState() {
        return mState;
    }

    public String getCode() {
        return mCode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int i) {
        Map<String, String> map = new LinkedHashMap<String,String>();
        map.put("access_token", mAccessToken);
        map.put("expires_in", mExpireIn);
        map.put("scope", mScope);
        map.put("client_key", mClientKey);
        map.put("state", mState);
        map.put("code", mCode);
        dest.writeMap(map);
    }

    public static final Creator<OAuthToken> CREATOR = new Creator<OAuthToken>(){

        @Override
        public OAuthToken createFromParcel(Parcel source) {
            Map<String, String> map = new LinkedHashMap<String,String>();
            // Fills the given map with the entries written by writeToParcel, null values included,
            // before the constructor reads them by key.
            source.readMap(map,OAuthToken.class.getClassLoader());
            return new OAuthToken(map);
        }

        @Override
        public OAuthToken[] newArray(int size) {
            return new OAuthToken[size];
        }
    };
}
