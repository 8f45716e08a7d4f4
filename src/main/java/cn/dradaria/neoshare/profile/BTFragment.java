/*
 * Abstract base fragment that reports its pause, resume and stop to ActivityInfo under the
 * concrete subclass's class name, so subclasses get this tracking without overriding these
 * callbacks.
 */
package cn.dradaria.neoshare.profile;

import android.support.v4.app.Fragment;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.instrumentation.Instrumented;

@Instrumented
public abstract class BTFragment extends Fragment {

    @Override
    public void onPause() {
        ActivityInfo.pauseActivity(getClass().getName());
        super.onPause();
    }

    @Override
    public void onResume() {
        ActivityInfo.resumeActivity(getClass().getName(), getClass().getSimpleName());
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        ActivityInfo.stopActivity();
    }
}
