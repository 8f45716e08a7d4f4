/*
 * Converts a Volley error into a checked exception for callers, logging the name of the matching
 * Volley error class as it does so.
 */
package cn.dradaria.neoshare.network.core;

import com.android.volley.ClientError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

/**
 * Wrapper class for Volley {@link com.android.volley.VolleyError} Exceptions.
 * Logs the kind of error that was received.
 */
public class NetworkException extends Exception {

    public NetworkException(VolleyError volleyError) {
        if (volleyError instanceof TimeoutError) {
            NetworkLogUtils.logError("TimeoutError");
        } else if (volleyError instanceof ClientError) {
            NetworkLogUtils.logError("ClientError");
        } else if (volleyError instanceof ServerError) {
            NetworkLogUtils.logError("ServerError");
        } else if (volleyError instanceof NoConnectionError) {
            NetworkLogUtils.logError("NoConnectionError");
        } else if (volleyError instanceof NetworkError) {
            NetworkLogUtils.logError("NetworkError");
        } else if (volleyError instanceof ParseError) {
            NetworkLogUtils.logError("ParseError");
        } else {
            NetworkLogUtils.logError("VolleyError");
        }
    }

}
