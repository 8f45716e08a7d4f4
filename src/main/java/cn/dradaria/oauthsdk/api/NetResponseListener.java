package cn.dradaria.oauthsdk.api;

/**
 * Receives the result of one of NetApis' requests on the thread that made it.
 */
public interface NetResponseListener<T> {

    void onResult(T result);
}
