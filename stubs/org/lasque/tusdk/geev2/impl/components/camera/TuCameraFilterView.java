package org.lasque.tusdk.geev2.impl.components.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import org.lasque.tusdk.modules.view.widget.filter.GroupFilterBaseView;
import org.lasque.tusdk.modules.view.widget.filter.GroupFilterItem;

/**
 * Stand-in for TuSDK geev2's camera filter chooser: shown and hidden over the camera; it holds no
 * filters (no filter engine or packages here).
 */
public class TuCameraFilterView extends GroupFilterBaseView {
    /** Told of a chosen filter and of the chooser being shown or hidden. */
    public interface TuCameraFilterViewDelegate {
        boolean onGroupFilterSelected(TuCameraFilterView groupFilterView, GroupFilterItem item, boolean isOffen);

        void onGroupFilterShowStateChanged(TuCameraFilterView groupView, boolean isShown);
    }

    private TuCameraFilterViewDelegate delegate;

    public TuCameraFilterView(Context context) {
        super(context);
    }

    public TuCameraFilterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDelegate(TuCameraFilterViewDelegate delegate) {
        this.delegate = delegate;
    }

    public void setDefaultShowState(boolean show) {
        setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void loadFilters() {
    }

    public void showGroupView() {
        setVisibility(View.VISIBLE);
        if (delegate != null) delegate.onGroupFilterShowStateChanged(this, true);
    }
}
