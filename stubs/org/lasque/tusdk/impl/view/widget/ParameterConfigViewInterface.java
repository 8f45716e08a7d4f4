package org.lasque.tusdk.impl.view.widget;

/** Stand-in for TuSDK's parameter slider panel: the page that listens to it. */
public interface ParameterConfigViewInterface {
    /** Told of a changed parameter value (0 to 1). */
    interface ParameterConfigViewDelegate {
        void onParameterConfigDataChanged(ParameterConfigViewInterface view, int index, float progress);
    }

    void setDelegate(ParameterConfigViewDelegate delegate);
}
