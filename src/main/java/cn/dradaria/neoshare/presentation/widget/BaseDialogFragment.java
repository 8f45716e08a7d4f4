/*
 * Dialog fragment base that only shows or dismisses when the host activity reports it can commit,
 * and that reports lifecycle steps to ActivityInfo tracing. Both show paths first clear any
 * fragment already under the tag, so a tag holds at most one dialog, and every path ends in
 * show(FragmentTransaction, tag), which returns -1 without committing when the activity refuses.
 */
package cn.dradaria.neoshare.presentation.widget;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.dradaria.neoshare.presentation.Committable;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.instrumentation.Instrumented;

@Instrumented
abstract class BaseDialogFragment extends DialogFragment{ 
    /**
     * This is the base class's name, so every subclass shown through the WithDefaultTag methods
     * shares one tag and replaces any dialog shown that way.
     */
    private static final String TAG = BaseDialogFragment.class.getName();

	public void removeAndShowWithDefaultTag(FragmentManager manager) {
		removeAndShow(manager, TAG);
	}
    /**
     * Removal and show share one transaction; if the activity is not committable it is never
     * committed, so the old fragment stays as well.
     */
    public void removeAndShow(FragmentManager manager, String tag) {
    	FragmentTransaction ft = manager.beginTransaction();
        Fragment prev = manager.findFragmentByTag(tag);
        if (prev != null) {
        	ft.remove(prev);
        }
        show(ft, tag);
    }

    public void showWithDefaultTag(FragmentManager manager) {
        show(manager, TAG);
    }

	@Override
    public void show(FragmentManager manager, String tag) {
        if (isActivityCommittable()) {
            FragmentTransaction ft = manager.beginTransaction();
            Fragment prev = manager.findFragmentByTag(tag);
            if (prev != null) {
                ft.remove(prev);
                // The removal is committed at once, before super.show opens its own transaction;
                // with no previous fragment this transaction is dropped uncommitted.
                ft.commitNowAllowingStateLoss();
            }
            super.show(manager, tag);
        }
    }

    @Override
    public int show(FragmentTransaction transaction, String tag) {
        return isActivityCommittable() ? super.show(transaction, tag) : -1;
    }

    @Override
    public void dismiss() {
        // Skipped when not committable, because a plain dismiss commits a transaction that can
        // throw after state is saved; dismissAllowingStateLoss has no such check.
        if (isActivityCommittable()) {
            super.dismiss();
        }
    }

    @Override
    public void dismissAllowingStateLoss() {
        super.dismissAllowingStateLoss();
    }
    
    private boolean isActivityCommittable() {
        // Parses as (activity != null && activity instanceof Committable) ? isCommittable() :
        // true, so a detached fragment or a non-Committable activity counts as committable.
        return  getActivity() != null &&
                (getActivity() instanceof Committable) ? 
                        ((Committable) getActivity()).isCommittable() :
                        true;
    }

	/**
	 * Each lifecycle hook brackets its super call with ActivityInfo reports keyed by class name;
	 * onStart uses the simple name.
	 */
	public void onCreate(Bundle savedInstanceState) {
		ActivityInfo.startCreateFragment(getClass().getName());
		super.onCreate(savedInstanceState);
		ActivityInfo.endCreateFragment(getClass().getName());
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return super.onCreateView(inflater, container, savedInstanceState);
	}

	public void onPause() {
		ActivityInfo.pauseActivity(getClass().getName());
		super.onPause();
	}

	public void onResume() {
		ActivityInfo.resumeActivity(getClass().getName(), getClass().getName());
		super.onResume();
		ActivityInfo.endResumeTrace(getClass().getName());
	}

	public void onStart() {
		ActivityInfo.onStartTrace(this.getClass().getSimpleName());
		super.onStart();
		ActivityInfo.endStartTrace(this.getClass().getSimpleName());
	}

	@Override
	public void onStop() {
		super.onStop();
		ActivityInfo.stopActivity();
	}

}
