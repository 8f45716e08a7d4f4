/*
 * Keeps response fields that handler subclasses fill in through the protected setters, and exposes
 * them through public getters.
 */
package cn.dradaria.neoshare.service.http;

/**
 * Base class for response handlers, holding the result code,
 * error code and error message of a request.
 */
public abstract class BaseResponse2 implements ResponseHandler {
    protected int resultCode;
    protected String errorCode;
    protected String errorMessage;
    protected String payload;
    protected String tag = BaseResponse2.class.getSimpleName();

    @Override
    public String toString() {
        return "mResultCode = " + resultCode + ", errorCode = " + errorCode;
    }

    /**
     * Returns the integer result code, not the string error code.
     */
    public int getErrorCode() {
        return resultCode;
    }

    protected void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    /**
     * Returns the string error code. The message text is read through getErrorMessage instead.
     */
    public String getMessage(){
        return errorCode;
    }

    protected void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    protected void setMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

}
