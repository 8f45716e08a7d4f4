package cn.dradaria.neopush.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Packages added or replaced, handed to the listener that the push service sets. */
public class PackageStatusReceiver extends BroadcastReceiver {

    public interface PackageStatusListener {
        void onPackageStatusChanged(Intent intent);
    }

    private PackageStatusListener listener;

    public void setPackageStatusListener(PackageStatusListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener != null && intent != null) {
            listener.onPackageStatusChanged(intent);
        }
    }
}
