package com.tencent.lbssearch.httpresponse;

/**
 * Stand-in for the Tencent place search SDK (not served): told the answer of one search, on the
 * main thread.
 */
public interface HttpResponseListener {
    void onSuccess(int statusCode, BaseObject object);

    void onFailure(int statusCode, String responseString, Throwable throwable);
}
