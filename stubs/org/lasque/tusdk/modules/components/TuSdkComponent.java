package org.lasque.tusdk.modules.components;

import android.app.Activity;

import org.lasque.tusdk.core.TuSdkResult;
import org.lasque.tusdk.impl.activity.TuFragment;

/**
 * Stand-in for TuSDK's component base: a flow of pages started from an activity, which reports
 * its result (or error) once to its delegate and may close its last page when done.
 */
public abstract class TuSdkComponent {
    /** Receives a component's result. */
    public interface TuSdkComponentDelegate {
        void onComponentFinished(TuSdkResult result, Error error, TuFragment lastFragment);
    }

    private final Activity activity;
    private TuSdkComponentDelegate delegate;
    private boolean autoDismissWhenCompleted;

    protected TuSdkComponent(Activity activity) {
        this.activity = activity;
        initComponent();
    }

    protected abstract void initComponent();

    public abstract TuSdkComponent showComponent();

    public Activity activity() {
        return activity;
    }

    public TuSdkComponentDelegate getDelegate() {
        return delegate;
    }

    public void setDelegate(TuSdkComponentDelegate delegate) {
        this.delegate = delegate;
    }

    public boolean isAutoDismissWhenCompleted() {
        return autoDismissWhenCompleted;
    }

    public TuSdkComponent setAutoDismissWhenCompleted(boolean autoDismissWhenCompleted) {
        this.autoDismissWhenCompleted = autoDismissWhenCompleted;
        return this;
    }

    /** Reports the result to the delegate, then closes the last page if the component should. */
    protected void notifyResult(TuSdkResult result, Error error, TuFragment lastFragment) {
        if (delegate != null) delegate.onComponentFinished(result, error, lastFragment);
        if (autoDismissWhenCompleted && lastFragment != null) lastFragment.dismissActivity();
    }
}
