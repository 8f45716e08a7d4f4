/*
 * Unchecked exception that carries a numeric error code and an optional detail string; the code
 * picks a fixed text from mErrorMsg, and the detail follows it after a colon.
 */
package cn.dradaria.accountsdk.http.util;

class SecureClientException extends RuntimeException {

    private static final long serialVersionUID = -721626858931788259L;

    public static final int EXCEPTION_FORBIDDEN_TOKEN = 1;

    public static final int EXCEPTION_ERROR_ENCODE = 2;

    public static final int EXCEPTION_OVER_TIME = 3;

    public static final int EXCEPTION_REQUEST_ERROR = 4;

    public static final int EXCEPTION_ERROR_FILE = 5;

    public static final int EXCEPTION_IO = 6;

    /**
     * Indexed by the EXCEPTION_* codes, so entry i is the text for code i and index 0 means
     * success; a code outside 0 to 6 makes the constructor throw ArrayIndexOutOfBoundsException.
     */
    private static final String[] mErrorMsg = { "success", "用户参数中包含了不允许带有的参数", "返回的加密结果是非法的", "过期的返回结果",
            "获取的返回结果有误", "错误的文件参数", "IO异常" };

    private int mErrorCode = 0;

    private String mAppendMsg = "";

    public SecureClientException(int errorCode, String appendMsg) {
        // The message is the table text alone when appendMsg is null or empty, and otherwise text
        // plus ":" plus appendMsg; for example, code 5 with "/a/b" gives the code 5 text followed
        // by ":/a/b".
        super(new StringBuilder(mErrorMsg[errorCode]).append(isEmpty(appendMsg) ? "" : (":" + appendMsg)).toString());
        this.mErrorCode = errorCode;
        this.mAppendMsg = appendMsg;
    }

    public SecureClientException(int errorCode) {
        this(errorCode, "");
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getAppendMsg() {
        return mAppendMsg;
    }

    @Override
    public String toString() {
        // Formats as "code: 5, msg:" followed by the full message.
        return new StringBuilder("code: ").append(mErrorCode).append(", msg:").append(this.getMessage()).toString();
    }

    private static boolean isEmpty(Object obj) {
        return obj == null || "".equals(obj);
    }
}
