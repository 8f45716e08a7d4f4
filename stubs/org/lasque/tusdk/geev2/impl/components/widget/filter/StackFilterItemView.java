package org.lasque.tusdk.geev2.impl.components.widget.filter;

import android.content.Context;
import android.util.AttributeSet;

import org.lasque.tusdk.core.TuSdkContext;
import org.lasque.tusdk.modules.view.widget.filter.GroupFilterItemViewBase;

/** Stand-in for TuSDK geev2's cell of one filter in the stacked filter bar. */
public class StackFilterItemView extends GroupFilterItemViewBase {
    public static int getLayoutId() {
        return TuSdkContext.getLayoutResId("tusdk_geev2_impl_component_widget_filter_item_view");
    }

    public StackFilterItemView(Context context) {
        super(context);
    }

    public StackFilterItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
