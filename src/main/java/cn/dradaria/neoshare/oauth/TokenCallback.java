/*
 * Gson model for the outer envelope of the /oauth2/token reply, as in the sample below.
 * AuthManager checks response for null and, when it is present, parses it again into
 * LoginCallback.
 */
package cn.dradaria.neoshare.oauth;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

/**
 * <pre>
 *     {
 *         "code": 0,
 *         "message": "success",
 *         "response": {
 *             "access_token": "ACCESS_TOKEN",
 *             "expires_in": 7776000,
 *             "refresh_token": "REFRESH_TOKEN",
 *             "openId": "OPEN_ID"
 *         }
 *     }
 * </pre>
 */
public class TokenCallback {

    /**
     * Used by AuthManager as the error text when response is missing.
     */
    @SerializedName("code")
    private int code;

    /**
     * Read only by toString.
     */
    @SerializedName("message")
    private String message;

    /**
     * Kept as a raw JsonElement so that it can be parsed into LoginCallback in a second step; it
     * is null when the field is absent.
     */
    @SerializedName("response")
    private JsonElement response;


    public int getCode() {
        return code;
    }

    public JsonElement getResponse() {
        return response;
    }

    @Override
    public String toString() {
        return "TokenResult{" +
                "code=" + code +
                ", message='" + message + '\'' +
                ", response=" + response +
                '}';
    }
}
