package cn.dradaria.neopush.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Connectivity changes, handed to the listener that the push service sets. */
public class NetWorkStatusReceiver extends BroadcastReceiver {

    public interface NetWorkListener {
        void onNetWorkChanged(Intent intent);
    }

    private NetWorkListener listener;

    public void setNetWorkListener(NetWorkListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener != null && intent != null) {
            listener.onNetWorkChanged(intent);
        }
    }
}
