package cn.dradaria.oauthsdk.response;

/**
 * Result of the web sync login: the signed-in url, or the account app's error text.
 */
public interface WebSynLoginCallBack {

    void onSuccess(String synUrl);

    void onError(String error);
}
