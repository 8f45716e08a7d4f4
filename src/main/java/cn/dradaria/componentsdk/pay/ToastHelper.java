/*
 * Lets any thread show a toast by posting the work to a Handler bound to the main looper.
 */
package cn.dradaria.componentsdk.pay;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastHelper {
    static Object toastLock = new Object();
    static Toast toast = null;

    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void showToast(final String message, final int duration, final Context context) {
        // Drops every pending post first. If several toasts are requested before the main thread
        // runs, only the last one is shown.
        mainHandler.removeCallbacksAndMessages(null);
        mainHandler.post(new ToastRunnable(context, message, duration));
    }

}
