/*
 * Creates one shared NetworkManager on first use, whose constructor builds an HttpRequester.
 * Opening connections, sending requests and notifying results are all handed to that HttpRequester
 * unchanged.
 */
package cn.dradaria.componentsdk.pay;

import android.content.Context;

import java.net.HttpURLConnection;
import java.util.HashMap;

/**
 * Network access manager
 *
 */
public class NetworkManager {

    /**
     * This field is static but set only in the private constructor, so it stays null until
     * getInstance has been called once.
     */
    private static HttpRequester delegate;
    private static NetworkManager instance = null;

    /**
     * Get singleton
     *
     * @return the shared instance
     */
    public static NetworkManager getInstance() {
        if (instance == null) {
            instance = new NetworkManager();
        }
        return instance;
    }

    private NetworkManager() {
        delegate = new HttpRequester();
    }

    public HttpURLConnection openConnection(int timeout) {
        return delegate.openConnection(timeout);
    }

    /**
     * Send network request.
     */
    public int request(String destURL, byte[] data,
                       ByteDataHolder outputData, HashMap<String, Object> requestParams,
                       RequestCallback callback, Context context) {
        // The returned int and the filling of outputData come straight from HttpRequester.
        return delegate.request(destURL, data, outputData, requestParams, callback,
                context);
    }

    public void notifyResult(int result, RequestCallback callback) {
        delegate.notifyResult(result, callback);
    }
}
