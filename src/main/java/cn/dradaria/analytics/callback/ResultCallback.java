package cn.dradaria.analytics.callback;

import android.os.Bundle;

/** The outcome of a request to the traffic control service: started, the reply, done, or an error code. */
public abstract class ResultCallback {

    public void onStart() {
    }

    public abstract void onSuccess(Bundle bundle);

    public abstract void onComplete();

    public abstract void onError(int responseCode);
}
