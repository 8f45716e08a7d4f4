package org.lasque.tusdk.geev2.impl.components.widget.filter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import org.lasque.tusdk.core.TuSdkContext;
import org.lasque.tusdk.modules.view.widget.filter.GroupFilterItem;
import org.lasque.tusdk.modules.view.widget.filter.GroupFilterItemViewBase;

/**
 * Stand-in for TuSDK geev2's stacked filter bar base: finds its tables by id name once it is laid
 * out, and marks a chosen filter's cell (there is no filter engine to apply it).
 */
public abstract class StackFilterBarBase extends RelativeLayout {
    private boolean enableFilterConfig;
    private GroupFilterItem selectedItem;

    public StackFilterBarBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public StackFilterBarBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StackFilterBarBase(Context context) {
        super(context);
    }

    public abstract <T extends StackFilterGroupTableView> T getStackFilterGroupTableView();

    public abstract <T extends StackFilterListTableView> T getStackFilterListTableView();

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        loadView();
    }

    public void loadView() {
    }

    public View getViewById(String name) {
        int id = TuSdkContext.getIDResId(name);
        return id == 0 ? null : findViewById(id);
    }

    public boolean isEnableFilterConfig() {
        return enableFilterConfig;
    }

    public void setEnableFilterConfig(boolean enableFilterConfig) {
        this.enableFilterConfig = enableFilterConfig;
    }

    public void onFilterItemSeleced(GroupFilterItem itemData, GroupFilterItemViewBase itemView) {
        selectedItem = itemData;
    }
}
