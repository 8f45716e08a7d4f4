/*
 * Stores an error code in a response Bundle under "errorcode" and does nothing when the Bundle is
 * null.
 */
package cn.dradaria.neoshare.sdk.helper;

import android.os.Bundle;

public class ResponseWriter {

    public static void setErrorCode( Bundle res, int errorCode) {
        if (res != null) {
            res.putInt("errorcode", errorCode);
        }
    }
}
