package org.lasque.tusdk.geev2.impl.components.widget.filter;

import org.lasque.tusdk.core.TuSdkContext;

/** Stand-in for TuSDK geev2's cell of one filter group in the stacked filter bar: its layout. */
public class StackFilterGroupView {
    public static int getLayoutId() {
        return TuSdkContext.getLayoutResId("tusdk_geev2_impl_component_widget_filter_group_view");
    }
}
