/*
 * Runs on the main thread to show one toast. Under the shared lock, it first cancels any toast
 * still on screen, so the new message replaces the old one instead of waiting behind it.
 */
package cn.dradaria.componentsdk.pay;

import android.content.Context;
import android.widget.Toast;

final class ToastRunnable implements Runnable {
    final String message;
    final int duration;
    final Context context;

    ToastRunnable(Context context, String message, int duration) {
        this.context = context;
        this.message = message;
        this.duration = duration;
    }

    @Override
    public void run() {
        synchronized (ToastHelper.toastLock) {
            if (ToastHelper.toast != null)
                ToastHelper.toast.cancel();
            ToastHelper.toast = Toast.makeText(context, message, duration);
            ToastHelper.toast.show();
        }
    }
}
