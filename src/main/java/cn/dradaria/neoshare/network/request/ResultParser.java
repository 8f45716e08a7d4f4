/*
 * Holds the state a reply parser fills in, namely result code, error code, message and raw data,
 * and leaves the typed result to subclasses.
 */
package cn.dradaria.neoshare.network.request;

import cn.dradaria.neoshare.service.http.ResponseHandler;

/**
 * Parse raw content into a result object.
 */

public abstract class ResultParser<T> implements ResponseHandler {

    /**
     * Defaults to 0; JsonBaseParser sets 1 for a successful reply.
     */
    protected int resultCode;

    /**
     * The server's code text on failure; it stays null when no failure was recorded.
     */
    protected String errorCode;

    protected String message;

    /**
     * Raw data section as text, set by JsonBaseParser before parseData runs.
     */
    protected String data;
    
    protected String parserName = "Parser";

    @Override
    public String toString() {
        return "ResultCode: " + resultCode + ", errorCode: " + errorCode;
    }

    public int getResultCode() {
        return resultCode;
    }

    protected void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public String getErrorCode() {
        return errorCode;
    }

    protected void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    protected void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public abstract T getParsedResult();

}
