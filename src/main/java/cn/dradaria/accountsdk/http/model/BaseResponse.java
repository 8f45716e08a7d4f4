/*
 * Holds the error code and message shared by the response models; constructors and setters are
 * package-private, so only classes in this package set them.
 */
package cn.dradaria.accountsdk.http.model;

import android.text.TextUtils;

import cn.dradaria.accountsdk.http.util.NetErrorCode;

public class BaseResponse {
    private int mErrorCode;
    private String mMessage;

    /**
     * Leaves code 0 and message null until the setters run.
     */
    BaseResponse() {

    }

    public int getErrorCode() {
        return mErrorCode;
    }

    void setErrorMsg(String msg) {
        mMessage = msg;
    }

    void setErrorCode(int code) {
        mErrorCode = code;
    }

    BaseResponse(int code) {
        mErrorCode = code;
        mMessage = "";
    }

    BaseResponse(int code, String msg) {
        mErrorCode = code;
        mMessage = msg;
    }

    public String getErrorMessage() {
        // An empty or null message falls back to NetErrorCode's text for the code, so responses
        // built from a code alone, such as -1 or -2, still get a lookup.
        return TextUtils.isEmpty(mMessage) ? NetErrorCode.getErrMsg(mErrorCode) : mMessage;
    }

    @Override
    public String toString() {
        // Example: code 5 with message "bad" gives errorCode:5 [bad]; with no message it gives
        // errorCode:5.
        return "errorCode:" + mErrorCode + ((TextUtils.isEmpty(mMessage)) ? "" : " [" + mMessage + "]");
    }
}
