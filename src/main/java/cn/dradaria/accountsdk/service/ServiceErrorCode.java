/*
 * Maps the four service error codes, -6 through -9, to fixed messages held in a SparseArray filled
 * once when the class loads.
 */
package cn.dradaria.accountsdk.service;

import android.util.SparseArray;

public final class ServiceErrorCode {

    public static final int ERR_ACCOUNT_NOT_EXIST = -6;
    public static final int ERR_ACCOUNT_APK_NOT_INSTALL = -7;
    public static final int ERR_REMOTE_SERVICE_DIE = -8;
    public static final int ERR_API_NOT_SURPORT = -9;

    private static final SparseArray<String> mErrorCodeArray = new SparseArray<String>();

    static {
        mErrorCodeArray.put(ERR_ACCOUNT_NOT_EXIST, "account not exist");
        mErrorCodeArray.put(ERR_ACCOUNT_APK_NOT_INSTALL, "account apk not install");
        mErrorCodeArray.put(ERR_REMOTE_SERVICE_DIE, "remote service is die");
        mErrorCodeArray.put(ERR_API_NOT_SURPORT, "api is not surport");
    }

    public static String getErrMsg(int errcode) {
        // Any code without an entry falls back to the default: getErrMsg(-8) gives "remote service
        // is die", while getErrMsg(0) gives "unknown error".
        return mErrorCodeArray.get(errcode, "unknown error");
    }
}
