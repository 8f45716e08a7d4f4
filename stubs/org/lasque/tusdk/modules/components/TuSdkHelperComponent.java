package org.lasque.tusdk.modules.components;

import android.app.Activity;

import org.lasque.tusdk.core.activity.TuSdkFragmentActivity;
import org.lasque.tusdk.impl.activity.TuFragment;

/** Stand-in for TuSDK's helper that shows a page on a screen of its own over an activity. */
public class TuSdkHelperComponent {
    private final Activity activity;

    public TuSdkHelperComponent(Activity activity) {
        this.activity = activity;
    }

    public void presentModalNavigationActivity(TuFragment fragment, boolean animated) {
        TuSdkFragmentActivity.present(activity, fragment);
    }
}
