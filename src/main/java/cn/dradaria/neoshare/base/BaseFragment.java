/*
 * Creates each fragment's content view once, through the subclass's createContentView, and hands
 * back that same view on later calls after detaching it from its old parent. getContext returns
 * the activity stored in onAttach, not the value from Fragment. Pause, resume and stop are
 * reported to ActivityInfo, keyed by the runtime class name.
 */
package cn.dradaria.neoshare.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.instrumentation.Instrumented;

@Instrumented
public abstract class BaseFragment extends Fragment {

    private Context mContext;
    private View   mContentView = null;

    @Override
    public Context getContext() {
        // This is null until onAttach has run, because mContext is only set there.
        return mContext;
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        mContext = activity;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        // reuse the content view once it has been created
        if (mContentView != null) {
            // A view cannot be added to a second parent while it still has one, so the kept view
            // is first removed from the container it was last shown in.
            if (mContentView.getParent() != null) {
                ((ViewGroup) mContentView.getParent()).removeView(mContentView);
            }
        } else {
            mContentView = createContentView(inflater, container);
        }
        return mContentView;
    }

    protected abstract View createContentView(LayoutInflater inflater, ViewGroup container);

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
