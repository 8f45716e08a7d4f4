/*
 * Builds a two-level filter bar from an inflated layout: a group table and a filter list table,
 * each found by id. Cell widths and cell layout ids are kept in fields and pushed to any table
 * already resolved. Each table also reads those fields when it is first resolved, so values set
 * before or after loadView both reach it. loadView resolves both tables. A click in the filter
 * list goes through itemClickDelegate to onFilterItemSeleced, which lets the base class handle the
 * selection and then moves the list highlight.
 */
package org.lasque.tusdk.geev2.impl.components.widget.filter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import org.lasque.tusdk.core.TuSdkContext;
import org.lasque.tusdk.core.view.recyclerview.TuSdkTableView;
import org.lasque.tusdk.modules.view.widget.filter.GroupFilterBarInterface;
import org.lasque.tusdk.modules.view.widget.filter.GroupFilterItem;
import org.lasque.tusdk.modules.view.widget.filter.GroupFilterItemViewBase;

/**
 * 分组滤镜栏 (分组列表 + 滤镜列表)
 */
public class StackFilterBar extends StackFilterBarBase implements GroupFilterBarInterface
{
    /**
     * Looks up the bar's layout resource by its name at call time.
     */
    public static int getLayoutId(){return TuSdkContext.getLayoutResId("tusdk_geev2_impl_component_widget_filter_bar");}
    /** 分组列表 */
    private StackFilterGroupTableView groupTableView;
    /** 滤镜列表 */
    private StackFilterListTableView filterListTableView;
    /** 分组单元格宽度 */
    private int groupFilterCellWidth;
    /** 滤镜单元格宽度 */
    private int filterTableCellWidth;
    /** 分组单视图资源ID */
    private int groupTableCellLayoutId;
    /** 滤镜视图资源ID */
    private int filterTableCellLayoutId;

    public StackFilterBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    public StackFilterBar(Context context, AttributeSet attrs){super(context, attrs);}
    public StackFilterBar(Context context){super(context);}

    /**
     * 分组单元格宽度
     *
     * @return the groupFilterCellWidth
     */
    public int getGroupFilterCellWidth()
    {
        return groupFilterCellWidth;
    }

    /**
     * 滤镜单元格宽度
     *
     * @return the filterTableCellWidth
     */
    public int getFilterTableCellWidth()
    {
        return filterTableCellWidth;
    }

    /**
     * The filter list table also gets this group width as its cell width, matching what
     * getStackFilterListTableView applies when it first configures that table.
     */
    @Override
    public void setGroupFilterCellWidth(int groupFilterCellWidth)
    {
        this.groupFilterCellWidth = groupFilterCellWidth;
        if(this.getStackFilterGroupTableView() != null)
        {
            this.getStackFilterGroupTableView().setGroupFilterCellWidth(this.getGroupFilterCellWidth());
        }
        if(this.getStackFilterListTableView() != null)
        {
            this.getStackFilterListTableView().setFilterCellWidth(this.getGroupFilterCellWidth());
        }
    }

    /**
     * Only the group table receives this width; the filter list table's width comes from the group
     * width instead.
     */
    public void setFilterCellWidth(int filterTableCellWidth)
    {
        this.filterTableCellWidth = filterTableCellWidth;
        if(this.getStackFilterGroupTableView() != null)
        {
            this.getStackFilterGroupTableView().setFilterCellWidth(getFilterTableCellWidth());
        }
    }

    /**
     * Zero means unset, so the first read falls back to StackFilterGroupView's layout and caches
     * it.
     */
    public int getGroupTableCellLayoutId()
    {
        if (groupTableCellLayoutId == 0)
        {
            groupTableCellLayoutId = StackFilterGroupView.getLayoutId();
        }
        return groupTableCellLayoutId;
    }

    /**
     * A zero id is ignored, so the lazy default in the getter stays in effect.
     */
    @Override
    public void setGroupTableCellLayoutId(int groupTableCellLayoutId)
    {
        if (groupTableCellLayoutId == 0) return;

        this.groupTableCellLayoutId = groupTableCellLayoutId;

        if (getStackFilterGroupTableView() != null)
        {
            getStackFilterGroupTableView().setGroupTableCellLayoutId(groupTableCellLayoutId);
        }
    }

    public int getFilterTableCellLayoutId()
    {
        if (filterTableCellLayoutId == 0)
        {
            filterTableCellLayoutId = StackFilterItemView.getLayoutId();
        }
        return filterTableCellLayoutId;
    }

    /**
     * As with the group layout id, zero is ignored. The value reaches only the group table here;
     * the filter list table reads it through the getter once, when it is first resolved.
     */
    @Override
    public void setFilterTableCellLayoutId(int filterTableCellLayoutId)
    {
        if (filterTableCellLayoutId == 0) return;

        this.filterTableCellLayoutId = filterTableCellLayoutId;

        if (getStackFilterGroupTableView() != null)
        {
            getStackFilterGroupTableView().setFilterTableCellLayoutId(filterTableCellLayoutId);
        }
    }

    /**
     * Resolves lazily. If the view is missing or has the wrong type, null is returned and nothing
     * is cached, so a later call tries again. The unchecked cast means a caller asking for an
     * unrelated subtype fails at its own call site.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T extends StackFilterGroupTableView> T getStackFilterGroupTableView()
    {
        if (groupTableView == null)
        {
            View view = this.getViewById("lsq_group_list_view");
            if (view == null || !(view instanceof StackFilterGroupTableView)) return null;

            groupTableView = (StackFilterGroupTableView)view;
            // All settings are applied before reloadData so the first cells are built with the
            // current layout ids, widths and delegate.
            groupTableView.setGroupTableCellLayoutId(this.getGroupTableCellLayoutId());
            groupTableView.setDisplaySelectionIcon(isEnableFilterConfig());
            groupTableView.setGroupFilterCellWidth(getGroupFilterCellWidth());
            groupTableView.setFilterTableCellLayoutId(getFilterTableCellLayoutId());
            groupTableView.setFilterCellWidth(getFilterTableCellWidth());
            groupTableView.setGroupDelegate(this);
            groupTableView.reloadData();
        }

        return (T)groupTableView;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends StackFilterListTableView> T getStackFilterListTableView()
    {
        if (filterListTableView == null)
        {
            // Resolved the same way as the group table, with null returned and no caching when the
            // view is absent or of another type.
            View view = this.getViewById("lsq_filter_list_view");
            if (view == null || !(view instanceof StackFilterListTableView)) return null;

            filterListTableView = (StackFilterListTableView) view;
            filterListTableView.setCellLayoutId(this.getFilterTableCellLayoutId());
            filterListTableView.setDisplaySelectionIcon(isEnableFilterConfig());
            // A width of zero or less falls back to 60. For example, a group width of 0 gives 60,
            // and a group width of 80 gives 80.
            filterListTableView.setFilterCellWidth(getGroupFilterCellWidth() <= 0 ? 60 : getGroupFilterCellWidth());
            filterListTableView.setLayoutManager(filterListTableView.getSdkLayoutManager());
            filterListTableView.setItemClickDelegate(itemClickDelegate);
            filterListTableView.reloadData();
        }

        return (T) filterListTableView;
    }

    /**
     * 滤镜条目点击事件
     */
    private TuSdkTableView.TuSdkTableViewItemClickDelegate<GroupFilterItem, StackFilterItemView> itemClickDelegate = new TuSdkTableView.TuSdkTableViewItemClickDelegate<GroupFilterItem, StackFilterItemView>()
    {
        @Override
        public void onTableViewItemClick(GroupFilterItem item, StackFilterItemView itemView, int position)
        {
            onFilterItemSeleced(item, itemView, position);
        }
    };


    /**
     * 选择滤镜后触发
     *
     * @param itemData
     * @param itemView
     * @param position
     */
    public void onFilterItemSeleced(GroupFilterItem itemData, GroupFilterItemViewBase itemView, int position){
        // The base class handles the selected item first; the list then moves its selection marker
        // to the clicked position.
        super.onFilterItemSeleced(itemData, itemView);

        this.getStackFilterListTableView().changeSelectedPosition(position);
    }

    @Override
    public void loadView()
    {
        super.loadView();

        // Both tables are resolved here so they are configured and loaded as soon as the view
        // loads, not on first access.
        this.getStackFilterGroupTableView();
        this.getStackFilterListTableView();
    }
}
