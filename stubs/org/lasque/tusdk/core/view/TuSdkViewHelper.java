package org.lasque.tusdk.core.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.View;
import android.widget.Toast;

/** Stand-in for TuSDK's view helpers: a click listener that drops quick repeats, alerts and toasts. */
public class TuSdkViewHelper {
    /** Clicks closer than this to the last one handled are dropped. */
    private static final long SAFE_CLICK_INTERVAL = 500;

    public abstract static class OnSafeClickListener implements View.OnClickListener {
        private long lastClick;

        @Override
        public final void onClick(View v) {
            long now = SystemClock.uptimeMillis();
            if (lastClick != 0 && now - lastClick < SAFE_CLICK_INTERVAL) return;
            lastClick = now;
            onSafeClick(v);
        }

        public abstract void onSafeClick(View v);
    }

    /** Answers an alert's buttons. */
    public interface AlertDelegate {
        void onAlertConfirm(AlertDialog dialog);

        void onAlertCancel(AlertDialog dialog);
    }

    public static AlertDialog alert(final AlertDelegate delegate, Context context, String title, String message,
                                    String cancel, String confirm) {
        final AlertDialog dialog = new AlertDialog.Builder(context).setTitle(title).setMessage(message).create();
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, cancel, (d, which) -> {
            if (delegate != null) delegate.onAlertCancel(dialog);
        });
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, confirm, (d, which) -> {
            if (delegate != null) delegate.onAlertConfirm(dialog);
        });
        dialog.show();
        return dialog;
    }

    public static void toast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
