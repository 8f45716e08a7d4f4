/*
 * Copies an OAuthInfo's fields into a new Bundle under fixed string keys: five string values and
 * one boolean flag.
 */
package cn.dradaria.oauthsdk.utils;

import android.os.Bundle;

import cn.dradaria.oauthsdk.OAuthInfo;

public class BundleUtils {
	
	/**
	 * 设置自定义bundle
	 */
	public static Bundle genInBundleOAuthInfo(OAuthInfo oauthInfo){
        // Stays null when no info is passed, so callers must handle a null Bundle.
        Bundle bundle = null;
        if (oauthInfo != null) {
            bundle = new Bundle();

            bundle.putString("client_id", oauthInfo.getClientId());
            bundle.putString("redirect_uri", oauthInfo.getRedirectUri());
            bundle.putString("state", oauthInfo.getState());
            bundle.putString("response_type", oauthInfo.getResponseType());
            bundle.putString("scope", oauthInfo.getScope());
            bundle.putBoolean("skip_confirm", oauthInfo.getSkipConfirm());
        }
        return bundle;
    }
	

}
