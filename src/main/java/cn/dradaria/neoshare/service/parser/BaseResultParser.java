/*
 * Reads a response envelope whose "code" string decides the outcome. A code of "0" sets resultCode
 * to 1 and copies the optional integer "data" and the optional "message", while any other code is
 * stored as errorCode. Malformed JSON, or a response without "code", leaves every field unchanged.
 */
package cn.dradaria.neoshare.service.parser;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseResultParser {
    protected int resultCode;
    protected String errorCode;
    /**
     * Stays -1 when the response has no "data" or the code is not "0".
     */
    private int data = -1;
    private String message;

    public void parse(String jsonStr) {
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            if (jsonObject.has("code")) {
                String code = jsonObject.getString("code");
                if ("0".equals(code)) {
                    setResultCode(1);
                    if (jsonObject.has("data")) {
                        // getInt throws for non-numeric data; the exception is swallowed, so
                        // "message" is not read in that case.
                        this.data = jsonObject.getInt("data");
                    }
                    if (jsonObject.has("message")) {
                        this.message = jsonObject.getString("message");
                    }
                } else {
                    setErrorCode(code);
                }
            }
        } catch (JSONException e) {
        }
    }

    public int getResultCode() {
        return this.resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public String getErrorCode() {
        return this.errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public int getData() {
        return this.data;
    }

    public String getMessage() {
        return this.message;
    }
}
