package cn.dradaria.accountsdk.http.util;

/**
 * The HTTP status and body of one request; the body is null when the server sent none.
 */
class HttpRequestorResult {
    private final int mResponseCode;
    private final String mResult;

    HttpRequestorResult(int responseCode, String result) {
        mResponseCode = responseCode;
        mResult = result;
    }

    int getResponseCode() {
        return mResponseCode;
    }

    String getResult() {
        return mResult;
    }
}
