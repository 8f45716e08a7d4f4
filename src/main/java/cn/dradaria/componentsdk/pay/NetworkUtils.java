/*
 * Checks whether the device has a usable network connection by asking the system
 * ConnectivityManager for its active network.
 */
package cn.dradaria.componentsdk.pay;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.welvilio.agent.android.instrumentation.Instrumented;

@Instrumented
public final class NetworkUtils {

    /**
     * Get current network connection status.
     * 
     * @param context
     * @return true if the active network is available and connected
     */
    public static synchronized boolean isNetworkAvailable(Context context) {
        // Starts false, so a null context, a missing service or no active network all report no
        // connection.
        boolean isNetworkConnected = false;
        if (context == null) {
            return isNetworkConnected;
        }
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr != null) {
            NetworkInfo info = connMgr.getActiveNetworkInfo();
            if (info != null) {
                // Both checks must pass, so an available but not yet connected network still
                // counts as offline.
                if (info.isAvailable() && info.isConnected()) {
                    isNetworkConnected = true;
                }
            }
        }
        return isNetworkConnected;
    }

}
