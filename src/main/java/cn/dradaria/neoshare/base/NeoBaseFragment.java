/*
 * Base fragment that builds its content view once per view lifecycle through createContentView and
 * turns visibility hints into onFirstVisible and onVisibleAgain callbacks. onAttach stores the
 * context that getContext returns, and onCreate captures the activity. onResume, onDestroy and
 * onDetach set the isPaused and isDestroyed flags that isActivityAlive reads. Most lifecycle
 * callbacks are wrapped in ActivityInfo trace calls. As a Refreshable, it can be registered with
 * SkinManager through registerBus, so that a skin change reaches onRefreshData.
 */
package cn.dradaria.neoshare.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.framework.ActivityStates;
import cn.dradaria.neoshare.listener.Refreshable;
import cn.dradaria.neoshare.listener.SkinManager;
import cn.dradaria.neoshare.utils.NeoLog;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.instrumentation.Instrumented;

/**
 * Base class of all fragments.
 */
@Instrumented
public abstract class NeoBaseFragment extends Fragment implements
        Refreshable {
    /**
     * Held from onCreateView until onDestroyView; setUserVisibleHint fires its callbacks only
     * while this is non-null.
     */
    private View rootView = null;
    private Context context;
    /**
     * Set once onFirstVisible has run and not reset in onDestroyView, so a recreated view gets
     * onVisibleAgain rather than a second onFirstVisible.
     */
    private boolean hasLoadedData = false;

    /**
     * Captured in onCreate from getActivity and read by isActivityAlive.
     */
    protected Activity activity;

    /**
     * True from the moment onCreateView builds the view until onDestroyView.
     */
    protected boolean viewCreated;

    /**
     * Set true only in onDetach and cleared in onResume; onPause leaves it unchanged.
     */
    protected boolean isPaused;
    protected boolean isDestroyed;

    /**
     * Returns false as soon as any of these holds: no activity, destroyed or paused flag set,
     * activity finishing, or ActivityStates reporting the activity destroyed.
     */
    protected boolean isActivityAlive() {
        return activity != null && !isDestroyed && !isPaused
                && !activity.isFinishing()
                && !ActivityStates.isActivityDestroyed(activity);
    }

    /**
     * Returns the context stored by onAttach rather than the host lookup of the base class; it is
     * null before the first attach.
     */
    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// Tracing starts before super.onCreate so that the base creation work falls inside the
    	// traced span.
    	ActivityInfo.startCreateFragment(getClass().getName());
        super.onCreate(savedInstanceState);
        // getActivity is read here because onAttach has already run by onCreate.
        activity = getActivity();
        ActivityInfo.endCreateFragment(getClass().getName());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isDestroyed = true;
    }
    
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
        isPaused = true;
    }

    /**
     * 这个fragment是否可见
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser    ) {
        super.setUserVisibleHint(isVisibleToUser);

        NeoLog.debug("ldd", "isVisibleToUser==" + isVisibleToUser + " mHasLoadedData="
                + hasLoadedData);
        // Example: the hint arrives as true before onCreateView, so rootView is null and nothing
        // fires; onCreateView then replays true and onFirstVisible runs once; any later true hint
        // with a view present calls onVisibleAgain.
        if (isVisibleToUser && rootView != null && hasLoadedData==false) {
            onFirstVisible();
            hasLoadedData = true;
        } else if (isVisibleToUser && rootView != null){
            onVisibleAgain();
        }
    }
    
    /**
     * Hook for subclasses, called once, on the first visible hint while a view exists; empty by
     * default.
     */
    protected void onFirstVisible() {};
    
    /**
     * Hook for subclasses, called on each later visible hint while a view exists; empty by
     * default.
     */
    protected void onVisibleAgain() {}


    @Override
    public void onResume() {
    	ActivityInfo.resumeActivity(getClass().getName(), getClass().getName());
        super.onResume();
        // Both flags are cleared here, so a fragment that was detached and is resumed again counts
        // as alive to isActivityAlive.
        isDestroyed = false;
        isPaused = false;
        ActivityInfo.endResumeTrace(getClass().getName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ActivityInfo.startTraceFragment(getClass().getName());
        // A view is built only when none is held; onDestroyView clears rootView, so each new view
        // lifecycle calls createContentView again.
        if (rootView == null) {
            rootView = createContentView(inflater, container);
            viewCreated = true;
            // Replays the current hint now that rootView exists, so a fragment that was marked
            // visible before its view existed still gets onFirstVisible.
            setUserVisibleHint(getUserVisibleHint());
        }

        View traceViewReturn = rootView;
        ActivityInfo.endTraceFragment(getClass().getName());
        return traceViewReturn;
    }

    /**
     * SkinManager keeps only a weak reference and ignores a second add of the same object; skin
     * changes then call refresh, which runs onRefreshData.
     */
    protected void registerBus() {
        SkinManager.getInstance().addListener(this);
    }

    /**
     * Removes this fragment from SkinManager's listeners, so later skin changes no longer call
     * refresh.
     */
    protected void unregisterBus() {
        SkinManager.getInstance().removeListener(this);
    }

    
	@Override
    public void onDestroyView() {
		super.onDestroyView();
		// The view is removed from its parent before the reference is dropped, so it does not stay
		// attached to the old container.
		if (rootView!=null && rootView.getParent()!=null)
		((ViewGroup)rootView.getParent()).removeView(rootView);
		rootView = null;
        viewCreated = false;
	}

    /**
     * @return Create the content view of this fragment
     */
    protected abstract View createContentView(LayoutInflater inflater,
            ViewGroup container);

    /**
     * Resolves the string through the application context, so it works even when this fragment's
     * own context is null.
     */
    protected String getStringRes(int resId) {
        return XApplication.getContext().getString(resId);
    }

    /**
     * Refreshable entry point; delegates to onRefreshData so subclasses override only that hook.
     */
    @Override
    public void refresh() {
        onRefreshData();
    }

    /**
     * Default does nothing; subclasses reload their data here.
     */
    protected void onRefreshData() {
        // refresh data
    }

    @Override
    public void onPause() {
    	ActivityInfo.pauseActivity(getClass().getName());
        super.onPause();
    }
    
    @Override
    public void onStart() {
        ActivityInfo.onStartTrace(getClass().getSimpleName());
        super.onStart();
        ActivityInfo.endStartTrace(getClass().getSimpleName());
    }
	
	@Override
    public void onStop() {
        super.onStop();
        ActivityInfo.stopActivity();
    }

}
