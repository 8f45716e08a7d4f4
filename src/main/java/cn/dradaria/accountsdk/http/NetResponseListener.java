package cn.dradaria.accountsdk.http;

/**
 * Receives the parsed response of one account request, on the thread that made the request.
 */
public interface NetResponseListener<T> {

    void onResult(T result);
}
