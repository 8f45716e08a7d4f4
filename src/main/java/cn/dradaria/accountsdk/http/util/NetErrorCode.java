package cn.dradaria.accountsdk.http.util;

import android.util.SparseArray;

/**
 * Client-side error codes of the account HTTP API, each with a short message. The server's own
 * codes come with their message.
 */
public final class NetErrorCode {
    public static final int ERR_OK = 0;
    public static final int ERR_NO_RESPONSE = -1;
    public static final int ERR_BAD_RESPONSE = -2;

    private static final SparseArray<String> mErrorCodeArray = new SparseArray<String>();

    static {
        mErrorCodeArray.put(ERR_OK, "success");
        mErrorCodeArray.put(ERR_NO_RESPONSE, "network error, no response");
        mErrorCodeArray.put(ERR_BAD_RESPONSE, "response format error");
    }

    public static String getErrMsg(int errcode) {
        return mErrorCodeArray.get(errcode, "unknown error");
    }
}
