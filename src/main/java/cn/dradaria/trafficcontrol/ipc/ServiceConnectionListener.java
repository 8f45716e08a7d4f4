/*
 * Lets callers check, open and close a service binding through a Context.
 */
package cn.dradaria.trafficcontrol.ipc;

import android.content.Context;

public interface ServiceConnectionListener {
    boolean isBound();

    void bind(Context context);

    void unbind(Context context);
}
